/*
 * Declares every temporary relation that programRules assigns or incrementalizes, so that each one
 * exists before those rules refer to it.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

internal fun MemoryAllocationAnalysis.tempDeclarations(builder: DeclarationBuilder): Unit = builder.run {
  +CallPTMemory
  +MemoryFromDifferentCalls

  +DeletedPointer

  +EscapeValue

  +DestructedValue

  +LastUsedStatement
  +NextExit

  +MemoryLeakCombined
}
