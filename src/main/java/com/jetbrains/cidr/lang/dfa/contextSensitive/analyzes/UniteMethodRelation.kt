/*
 * Builds, for a method, state and location, the condition that the captured variable's
 * CumulativePT holds there under the captured context and that the state is the method's exit
 * statement. FunctionStatementWithContext must also tie the method, heap object, state and
 * location together. The relation thus picks the variable's points-to at the exit of a method.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Relation to unite method with its function call.
 */
internal class UniteMethodRelation(
  private val builder: ExpressionBuilder,
  private val analysis: MayPointsToAnalysis,
  private val variable: V,
  private val context: C,
  private val heap: O
) : (M, S, K) -> RmlRelationExpression {
  /**
   * The parameter page is the method; it fills the method slot of both exitStmt and
   * FunctionStatementWithContext.
   */
  override fun invoke(page: M, functionState: S, functionLocation: K): RmlRelationExpression =
    builder.run {
      analysis.CumulativePT(functionState, functionLocation, variable, context) *
        GlobalInput.exitStmt(page, functionState) *
        analysis.FunctionStatementWithContext(page, heap, functionState, functionLocation)
    }
}
