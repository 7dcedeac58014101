/*
 * Holds for a C value when incomingPT relates s, k and v2 to c and GlobalInput.stringLiteral
 * relates c to str; the caller binds c with exist, so only the existence of such a c matters.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.STR
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput

internal class ConditionHoldsV2Lambda(val builder: ExpressionBuilder,
                                      val s: S,
                                      val k: K,
                                      val v2: V,
                                      val str: STR) : (C) -> RmlRelationExpression {
  override fun invoke(c: C): RmlRelationExpression {
    return with(builder) {
      // ConditionHoldsV1Lambda builds the identical term for v1, which keeps the match symmetric
      // in the two operands of the comparison.
      incomingPT(s, k, v2, c) * GlobalInput.stringLiteral(c, str)
    }
  }
}
