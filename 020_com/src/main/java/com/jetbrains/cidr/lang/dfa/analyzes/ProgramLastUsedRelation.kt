/*
 * Builds a relation over statement s2 and context k2 for a fixed variable v, value c, exit
 * statement s and o. It reads LastUsedStatement and NextExit from the shared
 * MemoryAllocationAnalysis object.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.analyzes.outgoingPT
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.rml.unknownConst

// LastUsedStatement s2 v * outgoingPT s2 k2 v c * ¬outgoingPT s2 k2 v UNKNOWN * NextExit s2 s o
internal class ProgramLastUsedRelation(
  private val builder: ExpressionBuilder,
  private val analysis: MemoryAllocationAnalysis,
  private val v: V,
  private val c: C,
  private val s: S,
  private val o: O)
  : (S, K) -> RmlRelationExpression {

  /**
   * The negated unknownConst term keeps only contexts where v, after s2, points to c and not also
   * to unknown. NextExit links s2 to its exit s.
   */
  override fun invoke(s2: S, k2: K): RmlRelationExpression = with(builder) {
    analysis.LastUsedStatement(s2, v) *
    outgoingPT(s2, k2, v, c) *
    not(outgoingPT(s2, k2, v, unknownConst)) *
    analysis.NextExit(s2, s, o)
  }
}
