/*
 * Joins three existential terms for fixed k, v, c, p and n: one over T from
 * SubsetConditionsLocalVarLambda, one over N from SubsetConditionsDependentVarLambda, and one over
 * P and B from SubsetConditionsBinaryLambda.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.P
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class SubsetConditionsExistLambda(private val builder: ExpressionBuilder,
                                           private val k: K) : (V, C, P, N) -> RmlRelationExpression {

  override fun invoke(v: V, c: C, p: P, n: N): RmlRelationExpression {
    return with(builder) {
      // Each exist binds only its own lambda's parameters, so the shared v, c, p and n are what
      // tie the three terms together.
      exist(SubsetConditionsLocalVarLambda(builder, v)) * exist<N>(SubsetConditionsDependentVarLambda(builder, v, c, p, n)) *
      exist(SubsetConditionsBinaryLambda(builder, p, c, k, n))
    }
  }

}
