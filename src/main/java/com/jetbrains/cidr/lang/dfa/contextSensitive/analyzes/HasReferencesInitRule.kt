/*
 * Starting relation for hasReferences, in which a statement s and a variable v are paired exactly
 * when the analysis's GetReferenceExpressionWithLambda relation holds for them. The loop step only
 * carries these pairs forward along jumps.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class HasReferencesInitRule(private val analysis: PreludeAnalysis) : (ExpressionBuilder, S, V) -> RmlRelationExpression {
    override operator fun invoke(builder: ExpressionBuilder, s: S, v: V): RmlRelationExpression = with(builder) {
        invoke(analysis.GetReferenceExpressionWithLambda, s, v)
    }
}
