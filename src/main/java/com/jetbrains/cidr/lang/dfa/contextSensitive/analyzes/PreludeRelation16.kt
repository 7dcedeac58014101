/*
 * Builds a relation expression from s, k, o, n and c by wrapping a PreludeRelation16Inner in the
 * builder's exist. As a stateless object, one instance serves every call.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.N
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

object PreludeRelation16: Function6<ExpressionBuilder, S, K, O, N, C, RmlRelationExpression> {
    override fun invoke(p1: ExpressionBuilder, p2: S, p3: K, p4: O, p5: N, p6: C): RmlRelationExpression {
        val assign = p1
        val s: S = p2
        val k: K = p3
        val o: O = p4
        val n: N = p5
        val c: C = p6

        // The inner constructor expects s, o, n, k, c, so k moves from second to fourth place
        // relative to this method's parameters; keep both orders matched when editing.
        return assign.exist(PreludeRelation16Inner(assign, s, o, n, k, c))
    }
}
