/*
 * Registers with the builder the two summary relations from InputRelationsGlobal: private global
 * variables and private functions.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

internal object CppInputAnalysisSummary : (DeclarationBuilder) -> Unit {
    override fun invoke(builder: DeclarationBuilder) {
        with(builder) {
            +InputRelationsGlobal.privateGlobalVar
            +InputRelationsGlobal.privateFunction
        }
    }
}
