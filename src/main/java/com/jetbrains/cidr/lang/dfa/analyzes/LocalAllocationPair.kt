/*
 * Supplies the third alternative of AllocationMemoryStep, pairing v and t for a parameter declared
 * as a local of type t. exist over OutgoingNotUnknown binds the S argument.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class LocalAllocationPair(private val builder: ExpressionBuilder, private val k: K, private val c: C) :
  Function2<V, T, RmlRelationExpression> {
  // A reference-typed (non-record) parameter whose outgoing points-to set contains c.
  override fun invoke(v: V, t: T): RmlRelationExpression = with(builder) {
    InputRelations.parameter(some, v)
      .times(GlobalInput.localVar(v, t))
      .times(GlobalInputGlobal.referenceType(t))
      .times(GlobalInputGlobal.recordType(t, some).not())
      .times(exist(OutgoingNotUnknown(builder, k, v, c)))
  }
}
