/*
 * Builds the per-state condition behind ContextRelationBuilder. The state and location must match
 * FunctionStatementWithContext for the heap object and be in CumulativeReached. In addition, one
 * source must apply: incoming points-to, call points-to, a holding condition, a return of an
 * expression, a constant or an allocation, or a qualifying method call.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class StateLocationRelation(private val builder: ExpressionBuilder, private val analysis: MayPointsToAnalysis, private val heap: O, private val context: C) : (S, K) -> RmlRelationExpression {
  override fun invoke(currentState: S, currentLocation: K): RmlRelationExpression =
    builder.run {
      // The MethodNotStartRelation term is added outside this product. A call into a method
      // without a start statement therefore makes the relation hold whatever the state and
      // location are.
      analysis.FunctionStatementWithContext(some, heap, currentState, currentLocation) *
      analysis.CumulativeReached(currentState, currentLocation) *
      (
        exist(IncomingPtForVariable(builder, currentState, currentLocation, context)) +
        exist(CallPtForHeapObject(builder, currentState, analysis, context)) +
        exist(ConditionHoldsForHeapObject(builder, analysis, currentState, currentLocation, context)) +
        GlobalInput.returnExpressionStmt(currentState) +
        (GlobalInput.returnConstStmt(currentState, context) * heapInsensitiveConstant(context)) +
        returnAllocStmt(currentState, currentLocation, context) +
        exist(MethodCallRelation(builder, analysis, heap, currentState))
      ) +
      exist(MethodNotStartRelation(builder, heap, analysis))
    }
}
