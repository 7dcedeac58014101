/*
 * Specifies a relational data-flow analysis about released memory: it combines input relations
 * into temporary relations that track which pointers are released at reachable statements and
 * where the released variables are used afterwards. From these it derives the two summary
 * relations, for dereferences of released memory and for combined leak results. Each rule in
 * program joins relations with `*`, negates with `!` and leaves a position unconstrained with
 * `some`. DeletedPointer, OutputValue, NextExit and DestructedValue are built by incremental
 * rules, and the rules for OutputValue and DestructedValue each read the other's relation.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.extensions.callContext
import com.intellij.rml.dfa.analyzes.extensions.callPT
import com.intellij.rml.dfa.analyzes.extensions.functionResultPT
import com.intellij.rml.dfa.analyzes.extensions.incomingHeapPT
import com.intellij.rml.dfa.analyzes.extensions.modifiedGlobalsPT
import com.intellij.rml.dfa.analyzes.extensions.modifiedHeapPT
import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.outgoingPT
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.returnStmt
import com.intellij.rml.dfa.analyzes.uncontrolledVar
import com.intellij.rml.dfa.analyzes.valueUsed
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecificationBase
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.rml.unknownConst
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.allMemoryAllocations
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.discardedVars
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.ptDeleted
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined

class MemoryAllocationAnalysis : DfaAnalysisSpecificationBase() {

    /**
     * Relations supplied to the analysis; among them, the rules below read callExpression, callPT,
     * memoryRelease, reached and valueUsed.
     */
    override val input by Declarations {
        +InputRelations.curFunction
        +GlobalInput.memoryRelease
        +uncontrolledVar
        +incomingHeapPT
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
        +GlobalInput.write
        +GlobalInput.functionExit
        +allMemoryAllocations
        +InputRelationsGlobal.parameter
        +GlobalInput.localVar
        +GlobalInputGlobal.globalVarType
        +GlobalInputGlobal.functionReturnType
        +GlobalInputGlobal.referenceType
        +GlobalInputGlobal.recordType
        +GlobalInputGlobal.pointerType
        +returnStmt
        +GlobalInput.loopBackEdge
        +GlobalInput.contextInfo
        +functionResultPT
        +modifiedHeapPT
        +modifiedGlobalsPT
        +InputRelationsPredefined.placeholderValue
        +callContext
    }

    override val output by Declarations {
        +discardedVars
        +ptDeleted
    }

    /**
     * Final results of the program: the two relations assigned at its end from DeletedPointer,
     * DestructedValue and MemoryFromDifferentCalls.
     */
    override val summary by Declarations {
        +pointerDereferenceExpr
        +memoryLeakCombined
    }

    /**
     * If pointer was returned from 2 different calls or maybe the same call in different iterations
     */
    internal val MemoryFromDifferentCalls = RmlRelation1<C>("MemoryFromDifferentCalls")

    /**
     * Values that the results of calls may point to, excluding unknown ones
     */
    internal val CallPTMemory = RmlRelation3<M, O, C>("CallPTMemory")

    /**
     * Pointer passed into delete (computed in increments)
     */
    internal val DeletedPointer = RmlRelation3<S, K, V>("DeletedPointer")

    /**
     * Pairs of pointer and value that a call result may point to and that DestructedValue already
     * holds for that pointer.
     */
    internal val OutputValue = RmlRelation2<K, C>("OutputValue")
    /**
     * Values, with a name, counted as destructed at a statement through a pointer deleted there.
     */
    internal val DestructedValue = RmlRelation4<S, K, C, O>("DestructedValue")
    /**
     * Statements at which a variable's value is used, taken directly from valueUsed.
     */
    internal val LastUsedStatement = RmlRelation2<S, V>("LastUsedStatement")
    /**
     * For a statement and a name, the statements reachable as a next exit.
     */
    internal val NextExit = RmlRelation3<S, S, O>("NextExit")

    /**
     * Intermediate relations; every relation assigned in program except the two summary ones is
     * listed here.
     */
    override val temp by Declarations {
        +CallPTMemory
        +MemoryFromDifferentCalls
        +DeletedPointer
        +OutputValue
        +DestructedValue
        +LastUsedStatement
        +NextExit
    }

    override val program by Program {
        // A call-result pointer contributes values only if callPT never maps it to unknownConst,
        // so a pointer that may point to value m1 or to an unknown value yields no tuple at all:
        // unknown results drop the whole pointer, not just that value.
        assign(CallPTMemory) { name, pointer, value ->
            InputRelations.callExpression(some, name, pointer) * callPT(pointer, some, value) *
                    !callPT(pointer, some, unknownConst)
        }

        // Keeps a value only when two different calls of one function may return it.
        assign(MemoryFromDifferentCalls) { value ->
            exist(MemoryFromDifferentCallsBody(this, this@MemoryAllocationAnalysis, value))
        }

        incrementalize(DeletedPointer) {
            // Seeds every pointer reached at a statement that releases memory through variable;
            // the third field of memoryRelease is ignored.
            init { assign(DeletedPointer) { statement, pointer, variable -> GlobalInput.memoryRelease(statement, variable, some) * reached(statement, pointer) } }
            // Copies each deleted pointer and variable pair to every statement where that
            // variable's value is used, so a later use of a released variable shows up as a
            // DeletedPointer tuple at the using statement.
            assign(DeletedPointer) { statement, pointer, variable ->
                DeletedPointer(some, pointer, variable) * LastUsedStatement(statement, variable)
            }
        }

        // Reports a dereference where a pointer deleted at a statement also has a destructed value
        // with a name at that same statement.
        assign(pointerDereferenceExpr) { statement, pointer, variable, value, name ->
            DeletedPointer(statement, pointer, variable) * DestructedValue(statement, pointer, value, name)
        }

        incrementalize(OutputValue) {
            // The value must both come from some call result and already be destructed under this
            // pointer at any statement.
            assign(OutputValue) { pointer, value ->
                CallPTMemory(some, some, value) * DestructedValue(some, pointer, value, some)
            }
        }

        assign(LastUsedStatement) { statement, variable ->
            valueUsed(statement, variable)
        }

        incrementalize(NextExit) {
            init(ProgramNextExitInit(this@MemoryAllocationAnalysis))
            // Extends each statement that already has a next exit under a name with every
            // statement that uses any value; the new exit is not tied to the first statement's own
            // exit.
            assign(NextExit) { statement, exit, name ->
                NextExit(statement, some, name) * LastUsedStatement(exit, some)
            }
        }

        incrementalize(DestructedValue) {
            // A value is destructed at a statement when a pointer deleted there maps to it in
            // OutputValue and the statement has some next exit under name.
            assign(DestructedValue) { statement, pointer, value, name ->
                DeletedPointer(statement, pointer, some) * OutputValue(pointer, value) * NextExit(statement, some, name)
            }
        }

        // Leak candidates: values destructed at a statement that two different calls may return,
        // combined with each variable for which DeletedPointer holds no tuple with this statement
        // and pointer.
        assign(memoryLeakCombined) { statement, pointer, value, name, variable ->
            DestructedValue(statement, pointer, value, name) * !DeletedPointer(statement, pointer, variable) *
                    MemoryFromDifferentCalls(value)
        }
    }
}
