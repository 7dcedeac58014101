/*
 * Builds the rule body that carries DeletedPointer forward: a triple (s2, k, v) holds when
 * DeletedPointer already held for k and v at some statement s that s2 compares greater than.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.uncontrolledVar
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

class DeletedPointerBody(
  private val analysis: MemoryAllocationAnalysis
) : (ExpressionBuilder, S, K, V) -> RmlRelationExpression {
  override fun invoke(builder: ExpressionBuilder, s2: S, k: K, v: V) =
          with (builder) {
            // The conditions at s2 are that k is reached there and v is neither assigned nor an
            // uncontrolledVar, so any of these cuts off the carry-over.
            reached(s2, k) times not(assigned(s2, v)) times not(uncontrolledVar(s2, v)) times
                    exist<S> { s -> analysis.DeletedPointer(s, k, v) times (s2 gt s) }
          }

}
