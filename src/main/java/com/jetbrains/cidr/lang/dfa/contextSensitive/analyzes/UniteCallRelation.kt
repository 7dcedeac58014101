/*
 * Builds, for one call heap object, the condition that the captured state assigns the captured
 * variable from that call, and that CumulativeCallPT holds for the call under the captured
 * context. UniteRelation quantifies this over call heap objects.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Relation to unite call variable with its result.
 */
internal class UniteCallRelation(
  private val builder: ExpressionBuilder,
  private val state: S,
  private val variable: V,
  private val analysis: MayPointsToAnalysis,
  private val context: C
) : (O) -> RmlRelationExpression {
  override fun invoke(callHeap: O): RmlRelationExpression =
    builder.run {
      // Both factors must hold, so an assignment whose call has no cumulative points-to under this
      // context contributes nothing.
      GlobalInput.assignmentFromCall(state, variable, callHeap) *
      analysis.CumulativeCallPT(callHeap, context)
    }
}
