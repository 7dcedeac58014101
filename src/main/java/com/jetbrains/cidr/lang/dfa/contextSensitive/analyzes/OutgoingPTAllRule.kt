/*
 * Exposes analysis.OutgoingPTAll as a function of builder, s, k, x and c, so callers expecting
 * this rule shape read that relation directly.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class OutgoingPTAllRule(
    private val analysis: MayPointsToAnalysis
) : (ExpressionBuilder, S, K, V, C) -> RmlRelationExpression {

  override fun invoke(
      expr: ExpressionBuilder,
      s: S,
      k: K,
      x: V,
      c: C
  ): RmlRelationExpression {
    return with(expr) {
      // The builder is only brought into scope here. The relation comes back as is, with no extra
      // joins or filtering.
      analysis.OutgoingPTAll(s, k, x, c)
    }
  }
}
