/*
 * Takes the successor next as its only parameter and builds one condition for the fixed statement
 * s and variable v.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.valueUsed
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput

// jump s next → (∃ ...) + (valueUsed next v → write next v _ _)
internal class ProgramNextJumpCondition(
  private val builder: ExpressionBuilder,
  private val s: S,
  private val v: V
) :
  (S) -> RmlRelationExpression {

  override fun invoke(next: S): RmlRelationExpression = with(builder) {
    // Through implies, the condition holds trivially when s does not jump to next. Otherwise
    // either ProgramJumpExistsRelation holds for some binding, or any use of v at next comes with
    // a write of v there.
    implies(
      jump(s, next),
      exist(ProgramJumpExistsRelation(builder, s, next)) +
        implies(valueUsed(next, v), GlobalInput.write(next, v, some, some)))
  }
}
