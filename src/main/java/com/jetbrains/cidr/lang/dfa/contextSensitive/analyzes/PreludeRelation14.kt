/*
 * Builds a relation expression over s, k, v and c by handing a PreludeRelation14Inner, which
 * captures them together with the analysis, to the builder's exist. It is a class holding that
 * analysis reference rather than a stateless object.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class PreludeRelation14(private val analysis: PreludeAnalysis): Function5<ExpressionBuilder, S, K, V, C, RmlRelationExpression> {
    override fun invoke(p1: ExpressionBuilder, p2: S, p3: K, p4: V, p5: C): RmlRelationExpression {
        val assign = p1
        val s: S = p2
        val k: K = p3
        val v: V = p4
        val c: C = p5

        // The arguments reach the inner constructor as s, v, k, c, not in this method's parameter
        // order, so keep the two orders matched when editing either side.
        return assign.exist(PreludeRelation14Inner(assign, analysis, s, v, k, c))
    }
}
