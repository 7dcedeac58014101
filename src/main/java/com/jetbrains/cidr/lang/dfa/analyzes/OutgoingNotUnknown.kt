package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.analyzes.outgoingPT
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.rml.unknownConst

/**
 * Created by LocalAllocationPair with k, v and c fixed; only s is left open.
 */
internal class OutgoingNotUnknown(
  private val builder: ExpressionBuilder,
  private val k: K,
  private val v: V,
  private val c: C
) : Function1<S, RmlRelationExpression> {
  // Outgoing points-to edge to c, excluding the case where v also points to the unknown constant.
  override fun invoke(s: S): RmlRelationExpression = with(builder) {
    // Both terms share s, so a statement where v may reach unknownConst is dropped even when c is
    // also reached.
    outgoingPT(s, k, v, c).times(outgoingPT(s, k, v, unknownConst).not())
  }
}
