/*
 * Builds a condition on (k, c) that holds when, at some exit statement, outgoingHeapPT links k to
 * c, with its last two arguments left open.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

object EscapeValueExistsBody : (ExpressionBuilder, K, C) ->  RmlRelationExpression {
  override fun invoke(builder: ExpressionBuilder, k: K, c: C) = with (builder) {
    // Unlike EscapeValueBody there is no curFunction filter, since the first argument of exitStmt
    // is some, so an exit statement of any m counts.
    exist<S> { s ->
      InputRelations.exitStmt(some, s) times outgoingHeapPT(s, k, c, some, some)
    }
  }
}
