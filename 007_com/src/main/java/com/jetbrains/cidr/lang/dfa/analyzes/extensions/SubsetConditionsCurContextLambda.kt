/*
 * Builds the new curContextFilter value for a given K from its current value for k, combined with
 * the term built by SubsetConditionsNotLambda.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.curContextFilter
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class SubsetConditionsCurContextLambda(val extension: CppConditionsExtension) : (ExpressionBuilder, K) -> RmlRelationExpression {
  override fun invoke(builder: ExpressionBuilder, k: K): RmlRelationExpression {
    return with(builder) {
      // disableSemiNaive wraps only the negated part; the plain curContextFilter(k) lookup stays
      // outside the wrapper.
      curContextFilter(k) * disableSemiNaive(SubsetConditionsNotLambda(builder, extension, k))
    }
  }
}
