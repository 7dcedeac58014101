/*
 * Builds the expression for a loop entry and exit pair: the loopNode fact for that pair,
 * multiplied by an existential over entryExistsCondition, which gets the same builder, both nodes
 * and the analysis.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.I
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import kotlin.jvm.functions.Function3

private class LoopConditionsAnalysisProgramAssign(private val analysis: LoopConditionsAnalysis) :
  Function3<ExpressionBuilder, I, I, RmlRelationExpression> {
  override fun invoke(assign: ExpressionBuilder, entry: I, exit: I): RmlRelationExpression {
    return with(assign) {
      GlobalInput.loopNode.invoke(entry, exit).times(
        exist(entryExistsCondition(assign, exit, analysis, entry)),
      )
    }
  }
}
