/*
 * Builds a condition on (s, k, v) that holds when some statement s1, which s compares greater
 * than, is a varLeakStatement for v, is reached under k and does not assign v; one such s1
 * suffices.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.varLeakStatement
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

object DeletedPointerExistsBody : (ExpressionBuilder, S, K, V) -> RmlRelationExpression {
  override fun invoke(builder: ExpressionBuilder, s: S, k: K, v: V) =
          with (builder) {
            exist<S> { s1 -> varLeakStatement(s1, v) times (s gt s1) times not(assigned(s1, v)) times reached(s1, k) }
          }
}
