/*
 * Builds the rule body that spreads EscapeValue through the heap. A pair (k, c2) is added when
 * some c1 already escaping for k leads to c2 through outgoingHeapPT at an exit statement of the
 * current function.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

class EscapeValueBody(
  private val analysis: MemoryAllocationAnalysis
) : (ExpressionBuilder, K, C) -> RmlRelationExpression {
  override fun invoke(builder: ExpressionBuilder, k: K, c2: C) =
          with (builder) {
            // m, c1 and s are bound existentially, so one exit statement of curFunction with one
            // escaping c1 is enough; the fourth argument of outgoingHeapPT is left open with some.
            exist<M, C, S> { m, c1, s ->
              InputRelations.curFunction(m) times InputRelations.exitStmt(m, s) times analysis.EscapeValue(k, c1) times outgoingHeapPT(s, k, c1, some, c2)
            }
          }
}
