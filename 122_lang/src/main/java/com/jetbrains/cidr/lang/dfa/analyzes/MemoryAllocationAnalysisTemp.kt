/*
 * Declares the eight relations that MemoryAllocationAnalysis derives, each by the builder's unary
 * plus; each of them is the target of an assign or incrementalize in the analysis program.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

class MemoryAllocationAnalysisTemp(private val analysis: MemoryAllocationAnalysis) : (DeclarationBuilder) -> Unit {
  override fun invoke(builder: DeclarationBuilder) {
    with(builder) {
      +analysis.CallPTMemory
      +analysis.MemoryFromDifferentCalls
      +analysis.DeletedPointer
      +analysis.EscapeValue
      +analysis.DestructedValue
      +analysis.LastUsedStatement
      +analysis.NextExit
      +analysis.MemoryLeakCombined
    }
  }
}
