/*
 * Hands the C++ input analysis's input relations to a DeclarationBuilder through its unary plus.
 * These cover raw call, write and unknown-call facts from GlobalInput, and global facts such as
 * function redeclarations, private globals and functions, static initializers, global and const
 * types, and function-pointer uses. They also cover the current function and recursive calls.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.analyzes.recursiveCall
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

/**
 * Being a plain function value, it can be passed wherever a builder callback is expected.
 */
internal object CppInputAnalysisInput : (DeclarationBuilder) -> Unit {
    override fun invoke(builder: DeclarationBuilder) {
        with(builder) {
            +GlobalInput.callExpressionRaw
            +GlobalInputGlobal.functionRedeclaration
            +GlobalInputGlobal.privateGlobalVarRaw
            +GlobalInputGlobal.privateFunctionRaw

            +InputRelationsGlobal.staticInitializerFunction
            +GlobalInputGlobal.globalVarTypeCpp
            +GlobalInputGlobal.constType

            +GlobalInput.unknownCallRaw

            +GlobalInputGlobal.functionPointerUse

            +InputRelations.curFunction

            +recursiveCall
            +GlobalInput.writeRaw
        }
    }
}
