/*
 * Registers the escape analysis input relations with a DeclarationBuilder: inside with(builder),
 * each unary plus adds one relation to the builder. The relations come from the shared
 * InputRelations and InputRelationsPredefined sets, from the C++ sets GlobalInput,
 * GlobalInputGlobal and GlobalInputPredefined, and from top-level relations such as reached, jump,
 * incomingPT, outgoingPT and store. The list includes the relations that the Program* expressions
 * in this package query, for example localVar, referenceType, recordType, parameter, write,
 * globalVarTypeCpp, outgoingPT, callExpression, callContext, modifiedGlobalsPT and
 * substitutePlaceholders.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.callContext
import com.intellij.rml.dfa.analyzes.extensions.modifiedGlobalsPT
import com.intellij.rml.dfa.analyzes.extensions.substitutePlaceholders
import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.extensions.modifiedHeapPT
import com.intellij.rml.dfa.analyzes.extensions.store
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.analyzes.outgoingPT
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined

/**
 * A stateless function object of type (DeclarationBuilder) -> Unit, so it can be passed wherever a
 * builder callback is expected and applied to any number of builders.
 */
internal object EscapeAnalysisInputDeclaration : (DeclarationBuilder) -> Unit {
    override fun invoke(builder: DeclarationBuilder) {
        // The builder is the receiver in this block, so each unary plus below is resolved against
        // this builder and adds to its declaration.
        with(builder) {
            +GlobalInputGlobal.pointerType
            +GlobalInputGlobal.referenceType
            +GlobalInputGlobal.recordType
            +InputRelations.parameter

            +GlobalInput.localVar
            +GlobalInputGlobal.functionReturnTypeCpp
            +GlobalInput.endOfScope
            +GlobalInput.loopNode
            +GlobalInput.contextInfo
            +GlobalInput.varMutation

            +InputRelations.read
            +InputRelations.write

            +GlobalInputGlobal.globalVarTypeCpp
            +GlobalInputGlobal.fieldTypeCpp

            +InputRelations.returnVarStmt
            +InputRelations.returnConstStmt
            +reached
            +jump

            +assigned
            +InputRelations.curFunction
            +GlobalInput.localReference
            +GlobalInput.varLocalReference
            +GlobalInput.GSLLocalReference
            +GlobalInputPredefined.contentsField

            +incomingPT
            +outgoingPT
            +outgoingHeapPT
            +GlobalInput.fieldWrite
            +InputRelationsPredefined.placeholderValue
            +InputRelations.callExpression
            +callContext
            +modifiedHeapPT
            +modifiedGlobalsPT
            +substitutePlaceholders
            +InputRelations.storeVar
            +InputRelations.storeConst
            +store
            +GlobalInput.receiverContentsType
            +InputRelationsPredefined.unknownField
        }
    }
}
