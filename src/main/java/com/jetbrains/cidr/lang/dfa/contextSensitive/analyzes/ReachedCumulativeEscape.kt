/*
 * Builds the rule body that carries a cumulative escape forward along control flow. Statement s
 * must be reached, and some predecessor prev must jump to s while holding CumulativeEscape for the
 * same v1, v2 and g.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * reached(s, _) ∧ ∃prev: [CumulativeEscapeStep].
 */
class ReachedCumulativeEscape(
    private val escapeAnalysis: EscapeAnalysis
) : (ExpressionBuilder, S, V, V, B) -> RmlRelationExpression {
    override fun invoke(
        expressionBuilder: ExpressionBuilder,
        s: S,
        v1: V,
        v2: V,
        g: B
    ): RmlRelationExpression = with(expressionBuilder) {
        // some leaves the second column of reached unconstrained. exist quantifies over the prev
        // parameter of CumulativeEscapeStep.
        reached(s, some) * exist(CumulativeEscapeStep(expressionBuilder, s, escapeAnalysis, v1, v2, g))
    }

}
