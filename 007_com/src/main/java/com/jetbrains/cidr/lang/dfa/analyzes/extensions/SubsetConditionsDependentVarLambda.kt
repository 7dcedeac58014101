/*
 * Supplies the N-quantified term of SubsetConditionsExistLambda: for a candidate vn, dependentVar
 * must link v to vn and orderedDependentConditions1 must hold for vn with the fixed c, p and n.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.dependentVar
import com.intellij.rml.dfa.analyzes.extensions.orderedDependentConditions1
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.P
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

/**
 * v, c, p and n are fixed by the enclosing invoke of SubsetConditionsExistLambda, so only vn is
 * left free for its exist<N> to bind.
 */
internal class SubsetConditionsDependentVarLambda(val builder: ExpressionBuilder,
                                                  val v: V,
                                                  val c: C,
                                                  val p: P,
                                                  val n: N) : (N) -> RmlRelationExpression {
  override fun invoke(vn: N): RmlRelationExpression {
    return with(builder) {
      dependentVar(v, vn) * orderedDependentConditions1(vn, c, p, n)
    }
  }
}
