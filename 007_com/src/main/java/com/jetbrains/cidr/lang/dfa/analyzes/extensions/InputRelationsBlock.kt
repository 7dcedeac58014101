/*
 * Registers a fixed set of relations as declarations on a DeclarationBuilder by applying unary
 * plus to each one. The set combines members of GlobalInput, GlobalInputGlobal and InputRelations
 * with standalone relations for dependent parameters, pointer dereferences, memory-leak sources
 * and sinks, and malloc calls and memory allocations.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.dependentParameter
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal
import com.jetbrains.cidr.lang.dfa.analyzes.memoryLeakSink
import com.jetbrains.cidr.lang.dfa.analyzes.memoryLeakSource
import com.jetbrains.cidr.lang.dfa.analyzes.pointerDereferenceExpr

internal object InputRelationsBlock : (DeclarationBuilder) -> Unit {
  override fun invoke(builder: DeclarationBuilder) {
    // The with scope makes the builder the receiver, so each unary plus below is resolved against
    // this builder.
    with(builder) {
      +GlobalInputGlobal.referenceType
      +GlobalInput.localVar
      +InputRelationsGlobal.field
      +GlobalInputGlobal.union
      +GlobalInputGlobal.thisParameter
      +GlobalInputGlobal.implicitFunction
      +InputRelations.load
      +GlobalInput.writeRaw
      +dependentParameter
      +pointerDereferenceExpr
      +memoryLeakSource
      +memoryLeakSink
      +GlobalInput.mallocCall
      +allMallocCalls
      +allMemoryAllocations

      +InputRelations.returnExpressionStmt
    }
  }
}
