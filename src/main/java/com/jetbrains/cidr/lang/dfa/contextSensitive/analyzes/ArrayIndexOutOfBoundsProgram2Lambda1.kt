/*
 * Builds a relation that holds when the constant c equals the symbolic constant "-inf" or "+inf".
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr.AttributeBinOp
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

// c is -inf or +inf
internal object ArrayIndexOutOfBoundsProgram2Lambda1 : Function2<@ParameterName("assign") ExpressionBuilder, @ParameterName("c") C, RmlRelationExpression> {
  override fun invoke(ctx: ExpressionBuilder, p: C): RmlRelationExpression {
    return with(ctx) {
      // Both EQ tests compare the argument form of c with a constant built by the builder, and
      // plus joins them so that either infinity matches.
      RmlVariableComparisonExpr(p.argument, const<C>("-inf").argument, AttributeBinOp.EQ).plus(
          RmlVariableComparisonExpr(p.argument, const<C>("+inf").argument, AttributeBinOp.EQ)
      )
    }
  }
}
