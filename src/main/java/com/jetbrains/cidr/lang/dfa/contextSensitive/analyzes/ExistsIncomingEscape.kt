/*
 * Wraps IncomingEscapeStep in an existential so that the intermediate variable v3 is quantified
 * away. What remains is a relation over s, v1, v2 and g only.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Responsible for instantiating [IncomingEscapeStep].
 */
class ExistsIncomingEscape(
    private val escapeAnalysis: EscapeAnalysis
) : (ExpressionBuilder, S, V, V, B) -> RmlRelationExpression {
    override fun invoke(
        expressionBuilder: ExpressionBuilder,
        s: S,
        v1: V,
        v2: V,
        g: B
    ): RmlRelationExpression = with(expressionBuilder) {
         // The same builder is passed on because the step builds its body in that builder's scope.
         // The arguments are positional, so their order must stay in step with
         // IncomingEscapeStep's constructor: s and v1 come before escapeAnalysis.
         exist(IncomingEscapeStep(expressionBuilder, s, v1, escapeAnalysis, v2, g))
    }

}
