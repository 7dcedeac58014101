/*
 * Supplies the body of the exist in ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda4 for
 * a pair of N values. It multiplies three relations that share variables: n links placeholderValue
 * to dependentCondition1, and nCond links binaryExpansion to the last slot of dependentCondition1.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.dependentCondition1
import com.intellij.rml.dfa.analyzes.binaryExpansion
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.P
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda4Lambda1(private val assign: ExpressionBuilder,
                                                                                          private val c1: C,
                                                                                          private val k: K,
                                                                                          private val b: B,
                                                                                          private val m: M,
                                                                                          private val c: C,
                                                                                          private val p: P) : Function2<N, N, RmlRelationExpression> {
  override fun invoke(n: N, nCond: N): RmlRelationExpression {
    return with(assign) {
      // Compared with ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda1, the some slots
      // of dependentCondition1 are filled with c, p and nCond, and binaryExpansion ties nCond to k
      // and b. The arguments are positional, so swapping n and nCond, or c and p, would link the
      // wrong variables.
      InputRelationsPredefined.placeholderValue(n, c1) *
      binaryExpansion(k, nCond, b) *
      dependentCondition1(m, n, c, p, nCond)
    }
  }
}
