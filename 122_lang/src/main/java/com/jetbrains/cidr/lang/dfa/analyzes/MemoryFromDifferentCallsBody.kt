/*
 * Builds, for the c fixed at construction, the condition that two calls o1 and o2 in m both point
 * to c through CallPTMemory and are not the same call.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O

class MemoryFromDifferentCallsBody(
  private val thisAssign: ExpressionBuilder,
  private val analysis: MemoryAllocationAnalysis,
  private val c: C
) : (M, O, O) -> RmlRelationExpression {
  override fun invoke(m: M, o1: O, o2: O): RmlRelationExpression {
    return with(thisAssign) {
      analysis.CallPTMemory(m, o1, c) times analysis.CallPTMemory(m, o2, c) times
              // Distinctness is the negated EQ on the argument attributes of o1 and o2, so o1
              // paired with itself never matches, while both orders (o1, o2) and (o2, o1) do.
              not(RmlVariableComparisonExpr(o1.argument, o2.argument, AttributeBinOp.EQ))
    }
  }
}
