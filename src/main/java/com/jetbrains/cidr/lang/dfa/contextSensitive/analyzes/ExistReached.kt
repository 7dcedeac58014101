/*
 * Builds an expression over statement s and context k by taking exist over m and s1 of the times
 * of implicitCatch(m, s), StartStmt2(m, some, s1, k) and CumulativeReached(s1, k). The s1 and k
 * shared by the last two terms tie the start statement to what has already been reached under the
 * same context.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class ExistReached(private val analysis: MayPointsToAnalysis) : (ExpressionBuilder, S, K) -> RmlRelationExpression {

  override fun invoke(unite: ExpressionBuilder, s: S, k: K): RmlRelationExpression {
    return unite.exist { m: M, s1: S ->
      unite.times(
        unite.times(
          unite(GlobalInput.implicitCatch, m, s),
          unite(analysis.StartStmt2, m, unite.some, s1, k)),
        unite(analysis.CumulativeReached, s1, k))
    }
  }
}
