/*
 * Assigns ComparisonWithStrings from ConditionHoldsExistLambda, then unites into conditionHolds
 * the tuples from ConditionHoldsComparisonLambda, which reads ComparisonWithStrings.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.conditionHolds
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder

internal class ConditionHoldsAssignBlock(
  private val extension: CppConditionsExtension) : (StatementBlockBuilder) -> Unit {
  override fun invoke(builder: StatementBlockBuilder) {
    builder.assign(extension.ComparisonWithStrings, ConditionHoldsExistLambda)
    builder.unite(conditionHolds, ConditionHoldsComparisonLambda(extension))
  }
}
