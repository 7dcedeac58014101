package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

// The analysis declares no output relations.
internal object OutputRelations : (DeclarationBuilder) -> Unit {
    /**
     * Empty on purpose: nothing is added to the builder, so no output relation is declared.
     */
    override fun invoke(builder: DeclarationBuilder) {
    }
}
