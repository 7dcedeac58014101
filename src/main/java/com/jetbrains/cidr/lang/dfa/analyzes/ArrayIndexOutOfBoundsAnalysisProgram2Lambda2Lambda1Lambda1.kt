/*
 * Builds, for one N, the product of the predefined placeholderValue relation linking n to the
 * captured c1 and of dependentCondition1 applied to the captured m and n.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.extensions.dependentCondition1
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ArrayIndexOutOfBoundsAnalysisProgram2Lambda2Lambda1Lambda1(private val assign: ExpressionBuilder,
                                                                                   private val c1: C,
                                                                                   private val m: M) : Function1<N, RmlRelationExpression> {
  override fun invoke(n: N): RmlRelationExpression {
    return with(assign) {
      // Both factors share n, so the same N appears in each. Only m and n are fixed in
      // dependentCondition1, and the other three slots get the builder's some.
      InputRelationsPredefined.placeholderValue(n, c1) *
      dependentCondition1(m, n, some, some, some)
    }
  }
}
