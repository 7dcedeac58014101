/*
 * Registers the eight escapeAnalysis relations as temporaries by applying unary plus to each one
 * on the declaration builder. EscapeAnalysisProgram then assigns, unites, subtracts or
 * incrementalizes these relations.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

/**
 * Declares the temporary relations used by the escape analysis.
 */
internal class EscapeAnalysisTemp(
  val escapeAnalysis: EscapeAnalysis
) : Function1<DeclarationBuilder, Unit> {
  override fun invoke(builder: DeclarationBuilder) {
    with(builder) {
      +escapeAnalysis.OutOfScope
      +escapeAnalysis.OwnerInvalidated
      +escapeAnalysis.LocalReferenceHolder
      +escapeAnalysis.EscapedLocalReference
      +escapeAnalysis.EscapedConstant
      +escapeAnalysis.LocalReferenceContainer
      +escapeAnalysis.LocalRefToTempObj
      +escapeAnalysis.ReferencableType
    }
  }
}
