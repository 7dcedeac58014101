/*
 * Registers, as inputs of the memory-allocation analysis, the base relations its rules read. These
 * come from InputRelations, GlobalInput, GlobalInputGlobal, the predefined sets and the points-to
 * extensions. Every relation read by the rule bodies in these files is declared here: reached,
 * assigned, uncontrolledVar, varLeakStatement, outgoingHeapPT, exitStmt, curFunction,
 * callExpression, callPT and valueUsed.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.constLeakStatement
import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.outgoingPT
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.returnStmt
import com.intellij.rml.dfa.analyzes.uncontrolledVar
import com.intellij.rml.dfa.analyzes.valueUsed
import com.intellij.rml.dfa.analyzes.varLeakStatement
import com.intellij.rml.dfa.analyzes.extensions.callContext
import com.intellij.rml.dfa.analyzes.extensions.callPT
import com.intellij.rml.dfa.analyzes.extensions.functionResultPT
import com.intellij.rml.dfa.analyzes.extensions.incomingHeapPT
import com.intellij.rml.dfa.analyzes.extensions.modifiedGlobalsPT
import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.allMemoryAllocations
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined

/**
 * As an object it holds no state and can be passed wherever a (DeclarationBuilder) -> Unit is
 * expected, in the same shape as MemoryAllocationAnalysisTemp, which declares the derived
 * relations instead.
 */
object MemoryAllocationAnalysisInput : (DeclarationBuilder) -> Unit {
  /**
   * Each unary plus declares one relation on the builder. Blank lines group them into flow and
   * points-to facts, allocation and parameter facts, variable and type facts, then return, loop
   * and context facts, result and modified-global points-to, and the predefined placeholder and
   * unknown-field relations.
   */
  override fun invoke(builder: DeclarationBuilder) = with(builder) {
    +InputRelations.curFunction

    +GlobalInput.memoryRelease
    +uncontrolledVar
    +incomingHeapPT
    +constLeakStatement
    +varLeakStatement
    +InputRelations.varDereference
    +GlobalInputPredefined.memoryDeletedField
    +reached
    +incomingPT
    +outgoingPT
    +outgoingHeapPT
    +InputRelations.callExpression
    +callPT
    +jump
    +assigned
    +InputRelations.assignmentFromCall
    +InputRelations.exitStmt
    +valueUsed
    +InputRelations.write
    +GlobalInput.functionExit
    +allMemoryAllocations

    +GlobalInput.memoryAllocation
    +InputRelations.parameter

    +GlobalInput.localVar
    +GlobalInputGlobal.globalVarTypeCpp
    +GlobalInputGlobal.functionReturnTypeCpp
    +GlobalInputGlobal.referenceType
    +GlobalInputGlobal.recordType
    +GlobalInputGlobal.pointerType

    +returnStmt
    +GlobalInput.loopBackEdge
    +GlobalInput.contextInfo

    +functionResultPT
    +modifiedGlobalsPT

    +InputRelationsPredefined.placeholderValue
    +callContext
    +InputRelationsPredefined.unknownField
  }
}
