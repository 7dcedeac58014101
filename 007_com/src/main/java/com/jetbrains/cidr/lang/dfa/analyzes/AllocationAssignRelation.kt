/*
 * Builds a relation for six inputs: curFunction(m) times an exist over ObjectAllocationExist,
 * which is built from the remaining arguments together with the analysis shared by every call.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class AllocationAssignRelation(private val analysis: MemoryAllocationAnalysis) :
  Function6<ExpressionBuilder, M, K, V, C, O, RmlRelationExpression> {
  override fun invoke(
    builder: ExpressionBuilder,
    m: M,
    k: K,
    v: V,
    d: C,
    o: O
  ): RmlRelationExpression = with(builder) {
    // Arguments reach ObjectAllocationExist as k, v, o, analysis, d, which is not the order in
    // which invoke receives them.
    InputRelations.curFunction(m)
      .times(exist(ObjectAllocationExist(builder, k, v, o, analysis, d)))
  }
}
