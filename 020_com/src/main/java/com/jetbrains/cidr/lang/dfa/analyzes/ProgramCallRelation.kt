/*
 * Builds a relation over a callee m2 and its context k2 for a fixed call site s, result o, caller
 * context k and value c. The class implements the function type (M, K) -> RmlRelationExpression,
 * so an instance can be used where a two-argument lambda is expected.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.callContext
import com.intellij.rml.dfa.analyzes.extensions.functionResultPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.rml.unknownConst

// Call at s of m2 whose result o is not assigned, with a known result value c in context k2
internal class ProgramCallRelation(
  private val builder: ExpressionBuilder,
  private val s: S,
  private val o: O,
  private val k: K,
  private val c: C)
  : (M, K) -> RmlRelationExpression {

  override fun invoke(m2: M, k2: K): RmlRelationExpression = with(builder) {
    // The assignmentFromCall term has some in both leading slots, so any assignment of o excludes
    // the call. The last not(...unknownConst) term drops callee contexts where unknown is also a
    // possible result.
    InputRelations.callExpression(s, m2, o) * not(InputRelations.assignmentFromCall(some, some, o)) *
    callContext(s, k, k2) * functionResultPT(m2, k2, c) * not(
      functionResultPT(m2, k2, unknownConst))
  }
}
