/*
 * Registers the four relations that the escape analysis reports as output, using the same builder
 * callback shape as the input declaration.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

internal object EscapeAnalysisOutputDeclaration : (DeclarationBuilder) -> Unit {
    override fun invoke(builder: DeclarationBuilder) {
        with(builder) {
            +invalidatedPointerUsage
            +outOfScopePointerUsage
            +escapedVarLocalReference
            +escapedObjectLocalReference
        }
    }
}
