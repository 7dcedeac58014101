/*
 * Registers with the builder the three relations the input analysis outputs, all from
 * InputRelations: call expressions, unknown calls and writes.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

internal object CppInputAnalysisOutput : (DeclarationBuilder) -> Unit {
    override fun invoke(builder: DeclarationBuilder) {
        builder.apply {
            +InputRelations.callExpression
            +InputRelations.unknownCall
            +InputRelations.write
        }
    }
}
