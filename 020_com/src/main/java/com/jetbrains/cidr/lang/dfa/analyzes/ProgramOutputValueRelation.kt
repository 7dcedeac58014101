/*
 * Builds a relation over function m and value c1 for a fixed context k and result c2. m is the
 * current function, c1 is already in OutputValue for k, and a heap modification in m under k leads
 * from c1 to c2.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.modifiedHeapPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// curFunction m ∧ OutputValue k c1 ∧ modifiedHeapPT m k c1 _ c2
internal class ProgramOutputValueRelation(
  private val builder: ExpressionBuilder,
  private val analysis: MemoryAllocationAnalysis,
  private val k: K,
  private val c2: C)
  : (M, C) -> RmlRelationExpression {

  /**
   * The fourth modifiedHeapPT slot is some, so any value there is accepted. Each c2 is reached
   * from a c1 that is already recorded.
   */
  override fun invoke(m: M, c1: C): RmlRelationExpression = with(builder) {
    InputRelations.curFunction(m) *
    analysis.OutputValue(k, c1) *
    modifiedHeapPT(m, k, c1, some, c2)
  }
}
