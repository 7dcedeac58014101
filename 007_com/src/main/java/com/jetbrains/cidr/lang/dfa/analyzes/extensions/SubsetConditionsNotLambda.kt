/*
 * Yields the term that requires k to be absent from UnsignedIntFilter and to have no N pair
 * matching SubsetConditionsNVarLambda; SubsetConditionsCurContextLambda combines curContextFilter
 * with it.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// Evaluated without semi-naive optimization because both operands are negated.
internal class SubsetConditionsNotLambda(val builder: ExpressionBuilder,
                                         val extension: CppConditionsExtension,
                                         val k: K) : () -> RmlRelationExpression {
  override fun invoke(): RmlRelationExpression {
    return with(builder) {
      // exist binds both N parameters before the negation, so a single matching pair is enough to
      // exclude k.
      !extension.UnsignedIntFilter(k) * !exist(SubsetConditionsNVarLambda(builder, k))
    }
  }
}
