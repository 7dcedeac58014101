/*
 * Declares every relation the may-points-to analysis takes as input, by applying the builder's
 * unary plus to each one. Most come from GlobalInput, and the rest are unqualified names. The
 * GlobalInput relations form families, such as assignments, conditions, returns, call arguments
 * and loops, with one member for each kind of right-hand side. The unqualified
 * assignmentFromAlloc, returnAllocStmt and callAllocArgument fill the alloc slot in the
 * assignment, return and call-argument families. mallocCall and allocDispatcher are declared here
 * because MallocOrAllocOfContext queries them.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.DeclarationBuilder

object MayPointsToAnalysisInput: (DeclarationBuilder) -> Unit {
    override fun invoke(b: DeclarationBuilder) {
      // Inside `with(b)`, each `+name` calls the DeclarationBuilder's unary plus, so each entry is
      // registered on b. Removing a line drops that relation from the input set. Condition
      // relations come in pairs, an equality form and its non-equality twin, for constants,
      // variables, calls and constant calls.
      with(b) {
       +GlobalInput.assignmentFromVar
       +GlobalInput.assignmentFromConstant
       +GlobalInput.assignmentFromCall
       +GlobalInput.assignmentFromCondition
       +GlobalInput.assignmentFromExpression
       +assignmentFromAlloc
       +GlobalInput.equalityToConstCondition
       +GlobalInput.nonEqualityToConstCondition
       +GlobalInput.equalityToVarCondition
       +GlobalInput.nonEqualityToVarCondition
       +GlobalInput.equalityToCallCondition
       +GlobalInput.nonEqualityToCallCondition
       +GlobalInput.equalityToConstCallCondition
       +GlobalInput.nonEqualityToConstCallCondition
       +GlobalInput.comparisonWithConstCondition
       +GlobalInput.comparisonWithVarCondition
       +GlobalInput.conditionalJump
       +GlobalInput.unconditionalJump
       +GlobalInput.conditionStatement
       +GlobalInput.startStmt
       +GlobalInput.exitStmt
       +GlobalInput.hasErrors
       +GlobalInput.globalStmt
       +GlobalInput.implicitCatch
       +GlobalInput.dereferenceExpression
       +GlobalInput.arrayVarIndexExpr
       +GlobalInput.arrayConstIndexExpr
       +GlobalInput.arrayVar
       +GlobalInput.newArrayVarLengthExpr
       +GlobalInput.newArrayConstLengthExpr
       +GlobalInput.deleteExpression
       +GlobalInput.mallocCall
       +GlobalInput.voidFunction
       +GlobalInput.noReturnFunction
       +GlobalInput.returnVarStmt
       +GlobalInput.returnConstStmt
       +GlobalInput.returnCallStmt
       +GlobalInput.returnConditionStmt
       +GlobalInput.returnExpressionStmt
       +returnAllocStmt
       +GlobalInput.callExpression
       +GlobalInput.callVarArgument
       +GlobalInput.callConstArgument
       +GlobalInput.callCallArgument
       +GlobalInput.callConditionArgument
       +GlobalInput.callExprArgument
       +callAllocArgument
       +GlobalInput.externalCall
       +GlobalInput.loopConditionVar
       +GlobalInput.loopConditionGlobalVar
       +GlobalInput.loopConditionEntryNode
       +GlobalInput.loopNode
       +GlobalInput.loopWithPostCondition
       +GlobalInput.integerConstant
       +GlobalInput.stringLiteral
       +GlobalInput.read
       +heapInsensitiveConstant
       +GlobalInput.allocDispatcher
       +GlobalInput.fieldInitializer
       +GlobalInput.referenceTypeVariable
       +GlobalInput.parameter
       +GlobalInput.privateField
       +GlobalInput.virtualFunction
       +GlobalInput.arrayTypeVariable
       +GlobalInput.constVariable
       +uncontrolledFields
       +jump
       +complexVariable
       +GlobalInput.unsignedIntTypeVariable
       +functionStatement
       +hasReferences
       +outgoingMustAliased
       +assigned
       +assignedRecursive
       +fieldFlow
       +nonInitializedDeclaratorCS
       +GlobalInput.boolToInt
       +GlobalInput.reversedComparison
       +GlobalInput.writeMemberNotThisReceiver
      }
    }
}
