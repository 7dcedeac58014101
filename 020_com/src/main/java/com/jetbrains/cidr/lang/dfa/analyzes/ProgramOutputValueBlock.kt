/*
 * Adds one assignment to the given loop block, which rebuilds the shared analysis's OutputValue
 * from ProgramOutputValueFunction.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder

// Loop step that recomputes OutputValue
internal class ProgramOutputValueBlock(
  private val analysis: MemoryAllocationAnalysis
) : (StatementBlockBuilder) -> Unit {

  override fun invoke(loop: StatementBlockBuilder) {
    loop.assign(analysis.OutputValue, ProgramOutputValueFunction(analysis))
  }
}
