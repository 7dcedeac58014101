/*
 * Builds the rule body that keeps an IncomingEscape fact for v1 at s only when s does not assign
 * v1.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * IncomingEscape(s, v1, v2, g) ∧ ¬assigned(s, v1).
 */
class UniteIncomingEscape(
    private val escapeAnalysis: EscapeAnalysis
) : (ExpressionBuilder, S, V, V, B) -> RmlRelationExpression {
    override fun invoke(
        unite: ExpressionBuilder,
        s: S,
        v1: V,
        v2: V,
        g: B
    ): RmlRelationExpression = with(unite) {
                // The negation covers only assigned. Both terms share s and v1, which ties the
                // filter to the same statement and variable.
                escapeAnalysis.IncomingEscape(s, v1, v2, g) *
                !assigned(s, v1)
    }

}
