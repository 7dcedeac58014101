/*
 * Fills a statement block with two assignments: UnsignedIntFilter from
 * SubsetConditionsExistFunctionLambda, then curContextFilter from
 * SubsetConditionsCurContextLambda, which reads UnsignedIntFilter in negated form through
 * SubsetConditionsNotLambda.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.curContextFilter
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder

internal class SubsetConditionsBlock(private val extension: CppConditionsExtension) : (StatementBlockBuilder) -> Unit {
  override fun invoke(builder: StatementBlockBuilder) {
    builder.assign<K>(extension.UnsignedIntFilter, SubsetConditionsExistFunctionLambda)
    builder.assign(curContextFilter, SubsetConditionsCurContextLambda(extension))
  }
}
