/*
 * Declares privateFunction as the summary of the C++ input analysis. It is the relation derived
 * last in CppInputAnalysisProgramBlock.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

internal object CppInputAnalysisSummaryBlock : (DeclarationBuilder) -> Unit {
  override fun invoke(builder: DeclarationBuilder) {
    with(builder) {
      +InputRelationsGlobal.privateFunction
    }
  }
}
