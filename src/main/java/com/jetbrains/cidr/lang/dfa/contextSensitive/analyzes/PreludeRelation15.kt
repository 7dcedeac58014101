/*
 * Builds a relation expression by giving the builder's exist a PreludeRelation15Inner that
 * captures the builder and the given s, k and c, in that order.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

object PreludeRelation15: Function4<ExpressionBuilder, S, K, C, RmlRelationExpression> {
    override fun invoke(p1: ExpressionBuilder, p2: S, p3: K, p4: C): RmlRelationExpression {
        val assign = p1
        val s: S = p2
        val k: K = p3
        val c: C = p4

        // exist receives the inner function and calls it with a C value of its own, which is
        // separate from the captured c.
        return assign.exist(PreludeRelation15Inner(assign, s, k, c))
    }
}
