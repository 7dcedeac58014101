/*
 * Builds, for one method, the condition that some call expression passes the captured heap object
 * to the method while StartStmt2 has no entry for that method at all.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Method called with [heap] that has no start statement.
 */
internal class MethodNotStartRelation(
  private val builder: ExpressionBuilder,
  private val heap: O,
  private val analysis: MayPointsToAnalysis
) : (M) -> RmlRelationExpression {
  override fun invoke(globalMethod: M): RmlRelationExpression =
    builder.run {
      // All other StartStmt2 positions are some, so the negation fails as soon as the method has
      // any start entry, for any heap object.
      GlobalInput.callExpression(some, globalMethod, heap) *
      !analysis.StartStmt2(globalMethod, some, some, some)
    }
}
