package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

/**
 * One step of OutOfScope: v stays out of scope at s2 when it was out of scope at a predecessor s1
 * and s2 does not assign it again.
 */
internal class IncrementalEndOfScopeLocal(private val builder: ExpressionBuilder,
                                          private val escapeAnalysis: EscapeAnalysis,
                                          private val v: V,
                                          private val s2: S) : (S) -> RmlRelationExpression {
  override fun invoke(s1: S): RmlRelationExpression = with(builder) {
    escapeAnalysis.OutOfScope(s1, v) * jump(s1, s2) * !assigned(s2, v)
  }
}
