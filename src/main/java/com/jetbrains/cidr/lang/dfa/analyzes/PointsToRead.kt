package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

/**
 * Relates o and v when some statement s reads v into o, v is held by a local reference v2,
 * and v2 is out of scope at s.
 */
internal class PointsToRead(private val escapeAnalysis: EscapeAnalysis) : (ExpressionBuilder, O, V) -> RmlRelationExpression {
  /**
   * The product acts as a conjunction, and s and v2 are existentially bound, so o and v relate
   * when any single statement and holder satisfy all three.
   */
  override fun invoke(assign: ExpressionBuilder, o: O, v: V): RmlRelationExpression = with(assign) {
    exist { s: S, v2: V ->
      // some s, v2 . read(s, v, o) * LocalReferenceHolder(s, v, v2, some) * OutOfScope(s, v2)
      InputRelations.read(s, v, o) * escapeAnalysis.LocalReferenceHolder(s, v, v2, some) * escapeAnalysis.OutOfScope(s, v2)
    }
  }
}
