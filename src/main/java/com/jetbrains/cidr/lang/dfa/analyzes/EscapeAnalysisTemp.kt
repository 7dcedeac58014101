/*
 * Registers, through unary plus on a DeclarationBuilder, the intermediate relations of the given
 * EscapeAnalysis. EscapeAnalysisProgram both fills and reads these relations. They are kept apart
 * from the four output relations.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

class EscapeAnalysisTemp(private val escapeAnalysis: EscapeAnalysis) : (DeclarationBuilder) -> Unit {

    override fun invoke(declarationBuilder: DeclarationBuilder): Unit = with(declarationBuilder) {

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
