/*
 * Supplies the body of the exist quantifier in ProgramLambda7. For a candidate size, it combines
 * with times the analysis's ArrayLengthsSubstituted for the captured alloc and mPrev,
 * allIntegerConstants(size), and the comparison size > 0. The captured values come through the
 * constructor because invoke receives only the quantified variable.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.allIntegerConstants

@Suppress("UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE")
internal class ProgramLambda7Exist(
  private val exprBuilder: ExpressionBuilder, private val analysis: ArrayIndexOutOfBoundsAnalysis, private val alloc: C, private val mPrev: M) : Function1<C, RmlRelationExpression> {
  /**
   * The comparison uses GT, not GTEQ, so a size of 0 never satisfies this body, while a size of 1
   * can.
   */
  override fun invoke(p1: com.intellij.rml.dfa.analyzes.input.C): RmlRelationExpression {
    val size: C = p1
    return with(exprBuilder) {
      this@ProgramLambda7Exist.analysis.ArrayLengthsSubstituted(
        this@ProgramLambda7Exist.alloc,
        size,
        this@ProgramLambda7Exist.mPrev
      ).times(
        allIntegerConstants(size)
      ).times(
        RmlVariableComparisonExpr(
          size.argument,
          _const("0", C::class).argument,
          AttributeBinOp.GT
        )
      )
    }
  }
}
