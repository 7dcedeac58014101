/*
 * Declares baseTemp, UnsignedIntFilter and ComparisonWithStrings through unaryPlus; the latter two
 * are the relations assigned in SubsetConditionsBlock and ConditionHoldsAssignBlock.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

internal class TempDeclarationBlock(
  private val extension: CppConditionsExtension) : (DeclarationBuilder) -> Unit {
  override fun invoke(builder: DeclarationBuilder) {
    with(builder) {
      extension.baseTemp.unaryPlus()
      extension.UnsignedIntFilter.unaryPlus()
      extension.ComparisonWithStrings.unaryPlus()
    }
  }
}
