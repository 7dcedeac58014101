/*
 * Produces the tuples united into conditionHolds: for given S, K, O and B values,
 * statementWithCondition must link s to o and ComparisonWithStrings must contain the same four
 * values.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.statementWithCondition
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ConditionHoldsComparisonLambda(private val extension: CppConditionsExtension) : (ExpressionBuilder, S, K, O, B) -> RmlRelationExpression {
  override fun invoke(builder: ExpressionBuilder, s: S, k: K, o: O, b: B): RmlRelationExpression {
    return with(builder) {
      // ComparisonWithStrings here is the relation that ConditionHoldsAssignBlock assigns just
      // before its unite call.
      statementWithCondition(s, o) * extension.ComparisonWithStrings(s, k, o, b)
    }
  }
}
