/*
 * Builds a relation for ArrayIndexOutOfBoundsAnalysis from an allocation, an index, an O and a
 * previous M, by calling the analysis's ArrayIndexExprSubstituted three times. The first call uses
 * the given index and mPrev. The other two substitute the constant "+inf" or "-inf" for the index
 * and `some` for mPrev, and each is negated with not(). The sign of the index decides which of
 * these two terms is joined to the first.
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
internal class ProgramLambda6(private val analysis: ArrayIndexOutOfBoundsAnalysis) : Function5<ExpressionBuilder, C, C, O, M, RmlRelationExpression> {
  /**
   * The positional parameters p1..p5 are renamed below by role, and alloc, index, o, mPrev are
   * passed to ArrayIndexExprSubstituted in that order.
   */
  override fun invoke(p1: ExpressionBuilder, p2: com.intellij.rml.dfa.analyzes.input.C, p3: com.intellij.rml.dfa.analyzes.input.C, p4: com.intellij.rml.dfa.analyzes.input.O, p5: com.intellij.rml.dfa.analyzes.input.M): RmlRelationExpression {
    val exprBuilder: ExpressionBuilder = p1
    val alloc: C = p2
    val index: C = p3
    val o: O = p4
    val mPrev: M = p5
    return with(exprBuilder) {
      // The comparisons index >= 0 and index < 0 split indices into two branches. With index 5,
      // only the GTEQ branch holds, so the negated "+inf" term applies; with index -3, only the LT
      // branch holds, so the negated "-inf" term applies.
      this@ProgramLambda6.analysis.ArrayIndexExprSubstituted(
        alloc,
        index,
        o,
        mPrev
      ).times(
        RmlVariableComparisonExpr(
          index.argument,
          _const("0", C::class).argument,
          AttributeBinOp.GTEQ
        ).times(
          this@ProgramLambda6.analysis.ArrayIndexExprSubstituted(
            alloc,
            _const("+inf", C::class),
            o,
            some
          ).not()
        ).plus(
          RmlVariableComparisonExpr(
            index.argument,
            _const("0", C::class).argument,
            AttributeBinOp.LT
          ).times(
            this@ProgramLambda6.analysis.ArrayIndexExprSubstituted(
              alloc,
              _const("-inf", C::class),
              o,
              some
            ).not()
          )
        )
      )
    }
  }
}
