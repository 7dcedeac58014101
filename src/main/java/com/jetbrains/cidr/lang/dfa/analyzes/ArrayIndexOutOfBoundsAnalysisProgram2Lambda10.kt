/*
 * Builds, for an O, a C and an M, the product of arrayIndexOutOfBounds(o, i, mPrev), the negated
 * analysis.Infinity(i), and a forAll over C whose body comes from
 * ArrayIndexOutOfBoundsAnalysisProgram2Lambda10Lambda1.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ArrayIndexOutOfBoundsAnalysisProgram2Lambda10(private val analysis: ArrayIndexOutOfBoundsAnalysis) :
  Function4<ExpressionBuilder, O, C, M, RmlRelationExpression> {
  override fun invoke(assign: ExpressionBuilder, o: O, i: C, mPrev: M): RmlRelationExpression {
    return with(assign) {
      // The same assign, o, i and analysis go to the inner function, so every quantified C is
      // compared with this i.
      arrayIndexOutOfBounds(o, i, mPrev) * !analysis.Infinity(i) *
        this.forAll(ArrayIndexOutOfBoundsAnalysisProgram2Lambda10Lambda1(assign, o, i, analysis))
    }
  }
}
