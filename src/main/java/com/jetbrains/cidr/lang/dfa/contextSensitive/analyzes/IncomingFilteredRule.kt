/*
 * Builds the relation for variable x in context c at s and k as incomingPTAll narrowed by
 * analysis.PTFilter on the same x and c.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class IncomingFilteredRule(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, S, K, V, C) -> RmlRelationExpression {

  override fun invoke(
      expr: ExpressionBuilder,
      s: S,
      k: K,
      x: V,
      c: C
  ): RmlRelationExpression = with(expr) {
    // The product keeps only tuples that also satisfy PTFilter(s, x, c). PTFilter takes no k, so
    // one filter result applies to every k for that s, x and c.
    incomingPTAll(s, k, x, c) * analysis.PTFilter(s, x, c)
  }
}
