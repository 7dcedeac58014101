/*
 * Computes ComparisonWithStrings for given s, k, o and b: some V pair and STR value must satisfy
 * ConditionHoldsStringLambda, and b is constrained by constTrue.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.STR
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal object ConditionHoldsExistLambda : (ExpressionBuilder, S, K, O, B) -> RmlRelationExpression {
  override fun invoke(builder: ExpressionBuilder, s: S, k: K, o: O, b: B): RmlRelationExpression {
    return with(builder) {
      // The type arguments V, V, STR match the parameters of ConditionHoldsStringLambda; b is
      // restricted only by constTrue(b), never by the string match.
      exist<V, V, STR>(ConditionHoldsStringLambda(builder, o, s, k)) * constTrue(b)
    }
  }
}
