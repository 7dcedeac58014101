/*
 * Wraps objectExistsCondition for an object and value in an existential quantifier, using the
 * builder it is given and the analysis supplied when it was constructed.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import kotlin.jvm.functions.Function3

private class LoopConditionsAnalysisProgramExist(private val analysis: LoopConditionsAnalysis) :
  Function3<ExpressionBuilder, O, V, RmlRelationExpression> {
  override fun invoke(assign: ExpressionBuilder, o: O, v: V): RmlRelationExpression =
    assign.exist(objectExistsCondition(assign, v, o, analysis))
}
