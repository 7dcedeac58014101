/*
 * Builds a relation for an allocation, an index i and a previous M by joining, with times, an
 * exist over ProgramLambda7Exist and a forAll over ProgramLambda7ForAll. Both bodies capture the
 * same alloc and mPrev. Only the forAll body also captures i, so only that part relates the
 * quantified sizes to the index.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

@Suppress("UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE")
internal class ProgramLambda7(private val analysis: ArrayIndexOutOfBoundsAnalysis) : Function4<ExpressionBuilder, C, C, M, RmlRelationExpression> {
  override fun invoke(p1: ExpressionBuilder, p2: com.intellij.rml.dfa.analyzes.input.C, p3: com.intellij.rml.dfa.analyzes.input.C, p4: com.intellij.rml.dfa.analyzes.input.M): RmlRelationExpression {
    val exprBuilder: ExpressionBuilder = p1
    val alloc: C = p2
    val i: C = p3
    val mPrev: M = p4
    return with(exprBuilder) {
      // Each body's quantified variable is a fresh size. The exist part asks for some positive
      // recorded length of alloc, and the forAll part asks that i is at least every recorded
      // length.
      exist(
        ProgramLambda7Exist(
          exprBuilder = exprBuilder,
          analysis = this@ProgramLambda7.analysis,
          alloc = alloc,
          mPrev = mPrev
        )
      ).times(
        forAll(
          ProgramLambda7ForAll(
            exprBuilder = exprBuilder,
            analysis = this@ProgramLambda7.analysis,
            alloc = alloc,
            mPrev = mPrev,
            i = i
          )
        )
      )
    }
  }
}
