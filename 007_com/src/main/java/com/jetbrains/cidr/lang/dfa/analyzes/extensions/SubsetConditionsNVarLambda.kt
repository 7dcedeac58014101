/*
 * Describes, for a fixed k, a pair of N values: nVar and nCond linked by
 * orderedDependentConditions1, nVar tied to a parameter through SubsetConditionsParameterLambda,
 * and binaryExpansion holding for k and nCond.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.extensions.orderedDependentConditions1
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.P
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.rml.nullPointer

internal class SubsetConditionsNVarLambda(val builder: ExpressionBuilder, val k: K) : (N, N) -> RmlRelationExpression {
  override fun invoke(nVar: N, nCond: N): RmlRelationExpression {
    return with(builder) {
      // The argument order mirrors SubsetConditionsDependentVarLambda, with nullPointer in the C
      // slot and the "==" constant in the P slot.
      orderedDependentConditions1(nVar, nullPointer, const<P>("=="), nCond) *
      exist(SubsetConditionsParameterLambda(builder, nVar)) *
      binaryExpansion(k, nCond)
    }
  }
}
