/*
 * Computes ArraySomeIndexOutOfBounds. A pair of input and mPrev holds when arrayIndexOutOfBounds
 * links them through some C, and every C that arrayIndexOutOfBounds pairs with that input, under
 * any M, is in Infinity.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ArrayIndexOutOfBoundsAnalysisProgram9(private val analysis: ArrayIndexOutOfBoundsAnalysis) : (ExpressionBuilder, O, M) -> RmlRelationExpression {
  /**
   * times joins the existence test and the forAll test, so both must hold.
   */
  override fun invoke(builder: ExpressionBuilder, input: O, mPrev: M): RmlRelationExpression {
    return builder.times(builder.invoke(arrayIndexOutOfBounds, input, builder.some, mPrev),
      builder.forAll { c: C -> builder.implies(builder.invoke(arrayIndexOutOfBounds, input, c, builder.some),
            builder.invoke(analysis.Infinity, c)) })
  }
}
