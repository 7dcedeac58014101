/*
 * Builds one conjunct for the existential over a predecessor statement. For a candidate prev, it
 * joins a jump from prev to the fixed s with CumulativeEscape at prev for the same v1, v2 and g.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Body of the existential in [ReachedCumulativeEscape]:
 * jump(prev, s) ∧ CumulativeEscape(prev, v1, v2, g).
 */
class CumulativeEscapeStep(
    private val expressionBuilder: ExpressionBuilder,
    private val s: S,
    private val escapeAnalysis: EscapeAnalysis,
    private val v1: V,
    private val v2: V,
    private val g: B,
) : (S) -> RmlRelationExpression {
    override fun invoke(prev: S): RmlRelationExpression = with(expressionBuilder) {
        // Inside the builder scope, * forms the conjunction. Only prev varies, because exist
        // supplies it; s, v1, v2 and g are bound when the object is built.
        jump(prev, s) * escapeAnalysis.CumulativeEscape(prev, v1, v2, g)
    }

}
