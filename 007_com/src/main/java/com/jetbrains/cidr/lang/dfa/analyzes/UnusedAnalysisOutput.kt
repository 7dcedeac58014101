/*
 * Declares as results the relations UnusedAnalysisProgram finishes with; unusedVariable and
 * variableNotRead hold their binding-adjusted second values.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

object UnusedAnalysisOutput : (DeclarationBuilder) -> Unit {
    override fun invoke(builder: DeclarationBuilder) {
        builder.apply {
            +unusedValue
            +unusedVariable
            +variableNotRead
        }
    }
}
