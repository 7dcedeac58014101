/*
 * Builds a relation over a single C value by comparing it with two named constants made through
 * the builder; nothing else about c is constrained.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// c is either -inf or +inf
object InfinityBoundsRelation : (ExpressionBuilder, C) -> RmlRelationExpression {

  override fun invoke(assign: ExpressionBuilder, c: C): RmlRelationExpression {
    return with(assign) {
      // Each comparison is an EQ between c's argument and the argument of a _const of type C, so
      // any value of c other than these two names fails both.
      RmlVariableComparisonExpr(c.argument, assign._const("-inf", C::class).argument, AttributeBinOp.EQ) +
        RmlVariableComparisonExpr(c.argument, assign._const("+inf", C::class).argument, AttributeBinOp.EQ)
    }
  }
}
