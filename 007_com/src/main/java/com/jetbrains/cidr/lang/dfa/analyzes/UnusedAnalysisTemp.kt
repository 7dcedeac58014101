/*
 * Declares the intermediate relations of analysis, WriteReachable and UnusedBinding, which
 * UnusedAnalysisProgram assigns but UnusedAnalysisOutput does not list.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

class UnusedAnalysisTemp(private val analysis: UnusedAnalysis) : (DeclarationBuilder) -> Unit {
    override fun invoke(builder: DeclarationBuilder) {
        builder.apply {
            +analysis.WriteReachable
            +analysis.UnusedBinding
        }
    }
}
