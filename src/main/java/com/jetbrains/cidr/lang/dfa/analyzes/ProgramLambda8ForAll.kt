/*
 * Supplies the forAll body used by ProgramLambda8Exist. For each candidate index i2 that
 * ArrayIndexExprSubstituted relates to alloc and o under `some` instead of a specific previous M,
 * i2 must be negative or appear in ArrayBadIndices for alloc under `some`.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

@Suppress("UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE")
internal class ProgramLambda8ForAll(
  private val exprBuilder: ExpressionBuilder, private val analysis: ArrayIndexOutOfBoundsAnalysis, private val alloc: C, private val o: O) : Function1<C, RmlRelationExpression> {
  override fun invoke(p1: C): RmlRelationExpression {
    val i2: C = p1
    return with(exprBuilder) {
      // An i2 of -2 satisfies the right side through the LT comparison alone. A non-negative i2
      // satisfies it only through ArrayBadIndices.
      this@ProgramLambda8ForAll.analysis.ArrayIndexExprSubstituted(
        this@ProgramLambda8ForAll.alloc,
        i2,
        this@ProgramLambda8ForAll.o,
        some
      ).implies(
        RmlVariableComparisonExpr(
          i2.argument,
          _const("0", C::class).argument,
          AttributeBinOp.LT
        ).plus(
          this@ProgramLambda8ForAll.analysis.ArrayBadIndices(this@ProgramLambda8ForAll.alloc, i2, some)
        )
      )
    }
  }
}
