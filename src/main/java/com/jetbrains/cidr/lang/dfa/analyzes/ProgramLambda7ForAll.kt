/*
 * Supplies the body of the forAll quantifier in ProgramLambda7. When a candidate size is a length
 * that ArrayLengthsSubstituted records for alloc under mPrev, and it passes allIntegerConstants,
 * the captured index i must be greater than or equal to that size.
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
internal class ProgramLambda7ForAll(
  private val exprBuilder: ExpressionBuilder, private val analysis: ArrayIndexOutOfBoundsAnalysis, private val alloc: C, private val mPrev: M, private val i: C) : Function1<C, RmlRelationExpression> {
  /**
   * With a recorded size of 4, indices 4 and above satisfy the implication and index 3 does not.
   * Any size that fails the left side satisfies the implication whatever i is.
   */
  override fun invoke(p1: com.intellij.rml.dfa.analyzes.input.C): RmlRelationExpression {
    val size: C = p1
    return with(exprBuilder) {
      this@ProgramLambda7ForAll.analysis.ArrayLengthsSubstituted(
        this@ProgramLambda7ForAll.alloc,
        size,
        this@ProgramLambda7ForAll.mPrev
      ).times(
        allIntegerConstants(size)
      ).implies(
        RmlVariableComparisonExpr(
          this@ProgramLambda7ForAll.i.argument,
          size.argument,
          AttributeBinOp.GTEQ
        )
      )
    }
  }
}
