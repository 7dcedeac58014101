/*
 * Declares callExpression and unknownCall as the relations the C++ input analysis produces; both
 * are filled by CppInputAnalysisProgramBlock.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

internal object CppInputAnalysisOutputBlock : (DeclarationBuilder) -> Unit {
  override fun invoke(builder: DeclarationBuilder) {
    with(builder) {
      +InputRelations.callExpression
      +InputRelations.unknownCall
    }
  }
}
