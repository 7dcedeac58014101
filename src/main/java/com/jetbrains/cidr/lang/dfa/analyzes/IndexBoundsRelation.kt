/*
 * Builds a relation expression over an M value m1 bound inside, with the If/Else branch picked by
 * an existential test on allocation and m1. The object holds no state, so one instance serves
 * every call. It only assembles and returns DSL nodes, passing its inputs on to the
 * ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1 lambdas.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.allIntegerConstants

// Joins the current function, a branch chosen by whether the allocation exists in m,
// the integer constants for index and a condition over all matching entries
object IndexBoundsRelation : (ExpressionBuilder, K, C, C, M) -> RmlRelationExpression {

  /**
   * mPrev reaches only the two branch lambdas, while k goes to both branches and the forAll
   * lambda; index is also constrained directly through allIntegerConstants.
   */
  override operator fun invoke(
    assign: ExpressionBuilder,
    k: K,
    allocation: C, 
    index: C, 
    mPrev: M
  ): RmlRelationExpression {
    return with(assign) {
      // m1 is existentially bound, so the result holds when some m1 satisfies curFunction together
      // with every joined factor below, including the forAll condition built from that same m1.
      exist { m1: M ->
        InputRelations.curFunction(m1) *
          If(
            exist(ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda1(assign, allocation, m1)),
            ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda2(k, allocation, index, mPrev)
          ).Else(
            ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda3(k, allocation, index, mPrev)
          ) *
          allIntegerConstants(index) *
          forAll(
            ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda4(assign, index, allocation, k, m1)
          )
      }
    }
  } 
}
