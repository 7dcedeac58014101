package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

// Declares the output relations produced by the array index analysis.
internal object ArrayIndexOutOfBoundsOutputDeclaration : (DeclarationBuilder) -> Unit {
    override fun invoke(builder: DeclarationBuilder) {
        // Only these two relations are declared as outputs of the analysis.
        with(builder) {
            +arrayIndexOutOfBounds
            +arraySomeIndexOutOfBounds
        }
    }
}
