/*
 * Fills the analysis relations in a fixed sequence, some through assign and others through
 * incrementalize with a lambda built from the same analysis. Order matters where a rule reads an
 * earlier result: MemoryFromDifferentCalls is built from CallPTMemory, which is assigned just
 * before it.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.valueUsed
import com.intellij.rml.dfa.analyzes.extensions.callPT
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder
import com.intellij.rml.dfa.rml.unknownConst

class MemoryAllocationAnalysisProgram(
  private val analysis: MemoryAllocationAnalysis
) : (StatementBlockBuilder) -> Unit {
  override fun invoke(builder: StatementBlockBuilder) {
    with(builder) {
      // CallPTMemory(m, o, c) keeps call o in m only when callPT points it at c and never at
      // unknownConst, so a call whose callPT includes unknownConst contributes nothing.
      assign(analysis.CallPTMemory) { m, o, c ->
        InputRelations.callExpression(some, m, o) times callPT(o, some, c) times
                not(callPT(o, some, unknownConst))
      }
      assign(
              analysis.MemoryFromDifferentCalls,
              MemoryFromDifferentCallsLambda(analysis))
      incrementalize(analysis.DeletedPointer, DeletedPointerLambda(analysis))
      assign(
              pointerDereferenceExpr,
              PointerDereferenceLambda(analysis))
      incrementalize(analysis.EscapeValue, EscapeValueLambda(analysis))
      // s is the LastUsedStatement for v when s uses or assigns v and is either an exit statement
      // or has no later s2, one that compares greater than s, that uses v.
      assign(analysis.LastUsedStatement) { s, v -> (valueUsed(s, v) + assigned(s, v)) times
              (exist<M> { m -> InputRelations.exitStmt(m, s) } + forAll<S> { s2 ->
                not(s2 gt s) + not(valueUsed(s2, v)) })
      }
      incrementalize(analysis.NextExit, NextExitLambda(analysis))
      incrementalize(analysis.DestructedValue, DestructedValueLambda(analysis))
      assign(analysis.MemoryLeakCombined, MemoryLeakCombinedLambda(analysis))
      assign(memoryLeakSource, MemoryLeakSourceLambda(analysis))
      assign(memoryLeakSink, MemoryLeakSinkLambda(analysis))
    }
  }
}
