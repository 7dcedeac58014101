/*
 * Keeps no state, so one instance can serve every call.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// Holds when the value is one of the infinite bounds.
internal class InfinityBoundsRelation : (ExpressionBuilder, C) -> RmlRelationExpression {
  /**
   * Joins the two equality tests with +, so matching either constant is enough and any other value
   * fails.
   */
  override fun invoke(assign: ExpressionBuilder,
                      currentArray: C): RmlRelationExpression =
    with(assign) {
      (currentArray equals const<C>("-inf")) + (currentArray equals const<C>("+inf"))
    }
}
