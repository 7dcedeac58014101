package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

/**
 * One step of OwnerInvalidated: the reference v1 into v2 stays invalidated at s2 when it was at a
 * predecessor s1 and s2 does not assign v1 again.
 */
internal class OwnerInvalidatedLocalExists(private val builder: ExpressionBuilder,
                                           private val escapeAnalysis: EscapeAnalysis,
                                           private val v1: V,
                                           private val v2: V,
                                           private val s2: S) : (S) -> RmlRelationExpression {
  override fun invoke(s1: S): RmlRelationExpression = with(builder) {
    escapeAnalysis.OwnerInvalidated(s1, v1, v2) * jump(s1, s2) * !assigned(s2, v1)
  }
}
