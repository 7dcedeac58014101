/*
 * Supplies the exist body of ProgramLambda8 for a candidate allocation, joining two alternatives
 * with plus. The first pairs ArrayIndexRefinedExpr for alloc, i, o and mPrev with a reason the
 * index is bad: ArrayBadIndices for alloc and i, or i < 0. The second pairs
 * ArrayIndexExprSubstituted for the same four arguments with a forAll over ProgramLambda8ForAll.
 * That forAll receives alloc and o but neither i nor mPrev, so its own quantified index stands in
 * for i.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

@Suppress("UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE")
internal class ProgramLambda8Exist(
  private val exprBuilder: ExpressionBuilder, private val analysis: ArrayIndexOutOfBoundsAnalysis, private val i: C, private val o: O, private val mPrev: M) : Function1<C, RmlRelationExpression> {
  override fun invoke(p1: com.intellij.rml.dfa.analyzes.input.C): RmlRelationExpression {
    val alloc: C = p1
    return with(exprBuilder) {
      // For i = -1 the i < 0 comparison holds by itself, so the first alternative does not depend
      // on ArrayBadIndices. For a non-negative i, it rests on ArrayBadIndices alone.
      this@ProgramLambda8Exist.analysis.ArrayIndexRefinedExpr(
        alloc,
        this@ProgramLambda8Exist.i,
        this@ProgramLambda8Exist.o,
        this@ProgramLambda8Exist.mPrev
      ).times(
        this@ProgramLambda8Exist.analysis.ArrayBadIndices(
          alloc,
          this@ProgramLambda8Exist.i,
          this@ProgramLambda8Exist.mPrev
        ).plus(
          RmlVariableComparisonExpr(
            this@ProgramLambda8Exist.i.argument,
            _const("0", C::class).argument,
            AttributeBinOp.LT
          )
        )
      ).plus(
        this@ProgramLambda8Exist.analysis.ArrayIndexExprSubstituted(
          alloc,
          this@ProgramLambda8Exist.i,
          this@ProgramLambda8Exist.o,
          this@ProgramLambda8Exist.mPrev
        ).times(
          forAll(
            ProgramLambda8ForAll(
              exprBuilder = this@ProgramLambda8Exist.exprBuilder,
              analysis = this@ProgramLambda8Exist.analysis,
              alloc = alloc,
              o = this@ProgramLambda8Exist.o
            )
          )
        )
      )
    }
  }
}
