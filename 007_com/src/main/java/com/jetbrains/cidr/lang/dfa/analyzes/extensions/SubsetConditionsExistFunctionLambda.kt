/*
 * Right-hand side of the UnsignedIntFilter assignment: for each k it existentially binds the V, C,
 * P and N parameters of SubsetConditionsExistLambda, leaving a relation over k alone.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal object SubsetConditionsExistFunctionLambda : (ExpressionBuilder, K) -> RmlRelationExpression {
  override fun invoke(builder: ExpressionBuilder, k: K): RmlRelationExpression {
    return with(builder) {
      exist(SubsetConditionsExistLambda(builder, k))
    }
  }

}
