package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

/**
 * Initial value of the escaped constant relation: a constant returned from a function
 * whose return type can hold a reference.
 */
internal class EscapedConstantAssign(
  val escapeAnalysis: EscapeAnalysis
) : Function5<ExpressionBuilder, S, K, O, C, RmlRelationExpression> {
  /**
   * Both sides must hold: the current function returns a referencable type, and the constant is
   * returned either directly or through a returned variable.
   */
  override fun invoke(builder: ExpressionBuilder, s: S, k: K, o: O, c: C): RmlRelationExpression {
    return with(builder) {
      // The inner `exist` hides the variable of ReturnConstExists, so a constant returned through
      // any variable counts.
      exist(FunctionReturnTypeExists(this, escapeAnalysis)) *
        InputRelations.run { returnConstStmt(some, c, o) + exist(ReturnConstExists(this@with, s, o, k, c, escapeAnalysis)) }
    }
  }
}
