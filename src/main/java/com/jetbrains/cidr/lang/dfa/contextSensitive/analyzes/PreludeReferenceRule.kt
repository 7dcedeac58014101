/*
 * Builds the relation deciding whether statement s references variable v: either
 * GlobalInput.getReferenceExpression holds for them directly, or PreludeReferenceExistRule finds a
 * declaring statement that reaches s under a by-reference default capture.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class PreludeReferenceRule(private val analysis: PreludeAnalysis) : (ExpressionBuilder, S, V) -> RmlRelationExpression {
    override operator fun invoke(builder: ExpressionBuilder, s: S, v: V): RmlRelationExpression = with(builder) {
        // The + joins the two cases as alternatives, so either one on its own is enough.
        invoke(GlobalInput.getReferenceExpression, s, v) +
                exist(PreludeReferenceExistRule(builder, v, analysis, s))
    }
}
