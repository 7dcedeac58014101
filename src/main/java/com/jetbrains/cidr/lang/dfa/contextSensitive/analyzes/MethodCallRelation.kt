/*
 * Builds, for one method, the condition that StartStmt2 links the method to the captured heap
 * object, and that the method is reached by a call from the captured state, lacks a return, or is
 * virtual. StateLocationRelation quantifies this over all methods through exist.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Method started with [heap] that is called from [state], lacks a return or is virtual.
 */
internal class MethodCallRelation(
  private val builder: ExpressionBuilder,
  private val analysis: MayPointsToAnalysis,
  private val heap: O,
  private val state: S,
) : (M) -> RmlRelationExpression {
  override fun invoke(globalMethod: M): RmlRelationExpression =
    builder.run {
      // The some arguments leave those StartStmt2 positions open, so any start entry for this
      // method and heap object satisfies the first factor.
      analysis.StartStmt2(globalMethod, heap, some, some) *
      (
        GlobalInput.callExpression(state, globalMethod, some) +
        analysis.FunctionWithMissingReturn(globalMethod) +
        GlobalInput.virtualFunction(globalMethod)
      )
    }
}
