/*
 * Registers, through unary plus on a DeclarationBuilder, the four relations that
 * EscapeAnalysisProgram assigns as the analysis's results.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

class EscapeAnalysisOutput : (DeclarationBuilder) -> Unit {

    override fun invoke(declarationBuilder: DeclarationBuilder): Unit = with(declarationBuilder) {
        +invalidatedPointerUsage
        +outOfScopePointerUsage
        +escapedVarLocalReference
        +escapedObjectLocalReference
    }
}
