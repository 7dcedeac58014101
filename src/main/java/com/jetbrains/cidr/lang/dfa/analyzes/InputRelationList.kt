/*
 * Declares on a declaration builder the input relations the memory allocation analysis reads:
 * function and control-flow structure, points-to facts for calls, heap, results and globals,
 * allocation and release facts, C++ type facts, and several predefined relations. Each relation is
 * registered by applying unary plus inside with(builder), so declarations affect only the builder
 * passed to invoke.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.constLeakStatement
import com.intellij.rml.dfa.analyzes.extensions.callContext
import com.intellij.rml.dfa.analyzes.extensions.callPT
import com.intellij.rml.dfa.analyzes.extensions.functionResultPT
import com.intellij.rml.dfa.analyzes.extensions.incomingHeapPT
import com.intellij.rml.dfa.analyzes.extensions.modifiedGlobalsPT
import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.outgoingPT
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.returnStmt
import com.intellij.rml.dfa.analyzes.uncontrolledVar
import com.intellij.rml.dfa.analyzes.valueUsed
import com.intellij.rml.dfa.analyzes.varLeakStatement
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.allMemoryAllocations
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined

// Input relations consumed by the memory allocation analysis.
internal object InputRelationList : (DeclarationBuilder) -> Unit {
    override fun invoke(builder: DeclarationBuilder) {
        with(builder) {
            InputRelations.curFunction.unaryPlus()
            // memoryRelease, uncontrolledVar, reached, jump and assigned are the relations
            // PreviousStateRule combines, so all five are declared in this list.
            GlobalInput.memoryRelease.unaryPlus()
            uncontrolledVar.unaryPlus()
            incomingHeapPT.unaryPlus()
            constLeakStatement.unaryPlus()
            varLeakStatement.unaryPlus()
            InputRelations.varDereference.unaryPlus()
            GlobalInputPredefined.memoryDeletedField.unaryPlus()
            reached.unaryPlus()
            // Points-to facts entering and leaving statements, kept alongside the heap variants
            // declared before and after.
            incomingPT.unaryPlus()
            outgoingPT.unaryPlus()
            outgoingHeapPT.unaryPlus()
            // CallPtMemoryRule builds on callExpression and callPT, both declared together here.
            InputRelations.callExpression.unaryPlus()
            callPT.unaryPlus()
            jump.unaryPlus()
            assigned.unaryPlus()
            InputRelations.assignmentFromCall.unaryPlus()
            InputRelations.exitStmt.unaryPlus()
            valueUsed.unaryPlus()
            InputRelations.write.unaryPlus()
            GlobalInput.functionExit.unaryPlus()
            // Allocation facts, both the extension relation allMemoryAllocations and the global
            // memoryAllocation.
            allMemoryAllocations.unaryPlus()
            GlobalInput.memoryAllocation.unaryPlus()
            InputRelations.parameter.unaryPlus()
            GlobalInput.localVar.unaryPlus()
            // C++ type relations from GlobalInputGlobal describing globals, function returns,
            // references, records and pointers.
            GlobalInputGlobal.globalVarTypeCpp.unaryPlus()
            GlobalInputGlobal.functionReturnTypeCpp.unaryPlus()
            GlobalInputGlobal.referenceType.unaryPlus()
            GlobalInputGlobal.recordType.unaryPlus()
            GlobalInputGlobal.pointerType.unaryPlus()
            returnStmt.unaryPlus()
            GlobalInput.loopBackEdge.unaryPlus()
            GlobalInput.contextInfo.unaryPlus()
            // Points-to facts for function results and for globals a function modifies.
            functionResultPT.unaryPlus()
            modifiedGlobalsPT.unaryPlus()

            // A predefined relation from InputRelationsPredefined, declared on its own.
            InputRelationsPredefined.placeholderValue.unaryPlus()

            // Call context and the predefined unknownField close the list.
            callContext.unaryPlus()
            InputRelationsPredefined.unknownField.unaryPlus()
        }
    }
}
