/*
 * For a fixed v and c, gives a relation over m, o, s and kStar formed as the product of five
 * relations from the analysis and GlobalInput.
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
 * Holds v, c, the builder and the analysis, so each instance serves one (v, c) pair.
 */
class UncontrolledFieldsLambda(
  private val builder: ExpressionBuilder,
  private val v: V,
  private val analysis: MayPointsToAnalysis,
  private val c: C
) : (M, O, S, K) -> RmlRelationExpression {
  override fun invoke(m: M, o: O, s: S, kStar: K): RmlRelationExpression {
    // Factors nest left to right: v is an uncontrolled field of o, s runs in m under o and kStar,
    // s exits m, OutgoingPTAll holds at s, and v is private.
    return builder.times(
      builder.times(
        builder.times(
          builder.times(
            builder.invoke(uncontrolledFields, o, v),
            builder.invoke(analysis.FunctionStatementWithContext, m, o, s, kStar)
          ),
          builder.invoke(GlobalInput.exitStmt, m, s)
        ),
        builder.invoke(analysis.OutgoingPTAll, s, kStar, v, c)
      ),
      builder.invoke(GlobalInput.privateField, v)
    )
  }
}
