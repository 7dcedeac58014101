/*
 * Declares four relations on a DeclarationBuilder through unary plus: deleted pointer usage,
 * deleted field usage, memory leaks and leaked memory allocations.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

internal object OutputRelationsBlock : (DeclarationBuilder) -> Unit {
  override fun invoke(builder: DeclarationBuilder) {
    with(builder) {
      +deletedPointerUsage
      +deletedFieldUsage
      +memoryLeak
      +leakedMemoryAllocation
    }
  }
}
