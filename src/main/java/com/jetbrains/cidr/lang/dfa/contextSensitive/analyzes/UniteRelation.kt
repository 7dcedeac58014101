/*
 * Builds, for a state, location, variable and context, the condition that the state and location
 * are in CumulativeReached. Some call heap object must also satisfy UniteCallRelation, meaning the
 * variable is assigned from that call and its CumulativeCallPT holds.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Relation to unite call graph with call results.
 */
internal class UniteRelation(private val analysis: MayPointsToAnalysis) : (ExpressionBuilder, S, K, V, C) -> RmlRelationExpression {
  override fun invoke(
    builder: ExpressionBuilder,
    state: S,
    location: K,
    variable: V,
    context: C
  ): RmlRelationExpression =
    builder.run {
      // exist is called on builder while UniteCallRelation receives this; inside run both refer to
      // the same builder.
      analysis.CumulativeReached(state, location) *
      builder.exist(UniteCallRelation(this, state, variable, analysis, context))
    }
}
