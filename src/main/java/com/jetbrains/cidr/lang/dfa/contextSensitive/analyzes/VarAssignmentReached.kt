/*
 * Builds an expression over statement s, context k, variable v and value c as the times of
 * CumulativeReached(s, k) and an exist term over o and b. That term ties the condition assigned at
 * s to cumulative condition facts and maps the boolean b to c.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class VarAssignmentReached(private val analysis: MayPointsToAnalysis) : (ExpressionBuilder, S, K, V, C) -> RmlRelationExpression {

  override fun invoke(unite: ExpressionBuilder, s: S, k: K, v: V, c: C): RmlRelationExpression {
    return unite.times(
      unite(analysis.CumulativeReached, s, k),
      unite.exist { o: O, b: B ->
        unite.times(
          unite.times(
            unite(GlobalInput.assignmentFromCondition, s, v, o),
            unite(analysis.ConditionHoldsCumulative, unite.some, k, o, b)),
          unite(GlobalInput.boolToInt, b, c))
      })
  }
}
