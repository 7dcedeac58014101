/*
 * Lists, through unary plus on a DeclarationBuilder, the relations the escape analysis takes as
 * input. These are type and variable facts, reads, writes, returns and stores, and the
 * control-flow relations reached, jump and assigned. They also include the results of the
 * local-reference, pointer and inter-procedural analyses, as the inline comments group them. Each
 * entry only registers a relation, so the order of the lines here carries no data flow.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.callContext
import com.intellij.rml.dfa.analyzes.extensions.modifiedGlobalsPT
import com.intellij.rml.dfa.analyzes.extensions.modifiedHeapPT
import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.extensions.store
import com.intellij.rml.dfa.analyzes.extensions.substitutePlaceholders
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.outgoingPT
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined

class EscapeAnalysisInput : (DeclarationBuilder) -> Unit {
    /**
     * Relations named by EscapeAnalysisProgram and its helper classes appear here, among them
     * read, reached, jump, endOfScope, varMutation, callExpression, callContext,
     * modifiedGlobalsPT, modifiedHeapPT and substitutePlaceholders. Check those rules before
     * removing an entry.
     */
    override fun invoke(declarationBuilder: DeclarationBuilder): Unit = with(declarationBuilder) {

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

        // Local reference analysis output
        +GlobalInput.localReference
        +GlobalInput.varLocalReference
        +GlobalInput.GSLLocalReference

        // Pointer/Reference analysis output
        +GlobalInputPredefined.contentsField
        +incomingPT
        +outgoingPT
        +outgoingHeapPT
        +GlobalInput.fieldWrite
        +InputRelationsPredefined.placeholderValue

        // Inter-procedural analysis output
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
