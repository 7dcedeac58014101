/*
 * For fixed p, c, k and n, holds for a P value p2 and a B value b when subsetComparison links "<",
 * false, p, b and p2, comparison links the C constant "0", c and p2, and binaryExpansion does not
 * hold for k, n and b.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.binaryExpansion
import com.intellij.rml.dfa.analyzes.comparison
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.P
import com.intellij.rml.dfa.analyzes.subsetComparison
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class SubsetConditionsBinaryLambda(val builder: ExpressionBuilder,
                                            val p: P,

                                            val c: C,
                                            val k: K,
                                            val n: N) : (P, B) -> RmlRelationExpression {
  override fun invoke(p2: P, b: B): RmlRelationExpression {
    return with(builder) {
      val lessThenOperator = const<P>("<")
      // The negation drops every b that binaryExpansion already has for k and n;
      // SubsetConditionsExistLambda then binds p2 and b with exist, so only their existence
      // counts.
      subsetComparison(lessThenOperator, const<B>(false), p, b, p2) *
      comparison(const<C>("0"), c, p2) *
      !binaryExpansion(k, n, b)
    }
  }


}
