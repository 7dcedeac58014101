package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.rml.unknownConst

/**
 * Holds when a returned variable may point to the constant, which is either a temporary
 * object referenced locally or the variable cannot point to an unknown value.
 */
internal class ReturnConstExists(
  val builder: ExpressionBuilder,
  val s: S,
  val o: O,
  val k: K,
  val c: C,
  val escapeAnalysis: EscapeAnalysis
) : Function1<V, RmlRelationExpression> {
  /**
   * Requires all three factors: a return statement of v, a constant c that v may point to, and one
   * of the two alternatives below.
   */
  override fun invoke(v: V): RmlRelationExpression {
    return with(builder) {
      InputRelations.run {
        // The `+` makes either condition sufficient: c is a local reference to a temporary object,
        // or v cannot point to the unknown constant.
        returnVarStmt(s, v, o) *
          incomingPT(s, k, v, c) *
          (escapeAnalysis.LocalRefToTempObj(c) + !incomingPT(s, k, v, this@with.unknownConst))
      }
    }
  }
}
