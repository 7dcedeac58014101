/*
 * For a C, a P and a B, builds an implication. Its left side is an exist over pairs of N whose
 * body comes from ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda4Lambda1, and its right
 * side is comparisonBool(c2, c, p, b). The invoke arguments c, p and b are passed into the inner
 * function along with the captured c1, k and m, so the quantified body and the comparison share
 * the same c, p and b.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.comparisonBool
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.P
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda4(private val assign: ExpressionBuilder,
                                                                                   private val c2: C,
                                                                                   private val c1: C,
                                                                                   private val k: K,
                                                                                   private val m: M) : Function3<C, P, B, RmlRelationExpression> {
  override fun invoke(c: C, p: P, b: B): RmlRelationExpression {
    return with(assign) {
      this.exist(
        ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda4Lambda1(
          assign,
          c1,
          k,
          b,
          m,
          c,
          p
        )) implies
      // c2 is used only here and never inside the quantifier.
      comparisonBool(c2, c, p, b)
    }
  }
}
