/*
 * Extends the prelude analysis for C++ by reading global and per-function input relations,
 * refining several prelude relations and exporting unsafeType, varType and constFieldValue. In the
 * program block each assign replaces a relation with its expression, which may read the relation's
 * old contents, while each unite adds tuples to it. Later steps read what earlier ones built:
 * varType and unsafeType feed unsafeVariable, and store is rewritten around a narrowed copyFields.
 * A separate evaluatePossibleValues block gathers allMallocCalls into a summary relation and
 * strips those constants from possibleValues.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.analyzes.PreludeAnalysis
import com.intellij.rml.dfa.analyzes.PreludeExtensionApi
import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.copyFields
import com.intellij.rml.dfa.analyzes.magicField
import com.intellij.rml.dfa.analyzes.possibleValues
import com.intellij.rml.dfa.analyzes.statementWithCondition
import com.intellij.rml.dfa.analyzes.store
import com.intellij.rml.dfa.analyzes.unresolvedCall
import com.intellij.rml.dfa.analyzes.varPossibleValues
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.rml.DfaConstants
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisExtension
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined

/**
 * Filled by the program with complex and volatile types, and read by the unsafeVariable rule.
 */
val unsafeType = RmlRelation1<T>("UnsafeType")

val constFieldValue = RmlRelation2<F, C>("ConstFieldValue")

/**
 * The union of localVar and globalVarType pairs, built before unsafeVariable reads it.
 */
val varType = RmlRelation2<V, T>("VarType")

val globalIntegerConstant = RmlRelation1<C>("GlobalIntegerConstant")

/**
 * Single-column relation over C, like globalIntegerConstant.
 */
val allMallocCalls = RmlRelation1<C>("AllMallocCalls")

/**
 * The relations CppPreludeExtension computes for the analyses after it.
 */
fun DeclarationBuilder.cppPreludeExtensionOutput() {
  +unsafeType
  +varType
  +constFieldValue
}

/**
 * Attaches to PreludeAnalysis through baseAnalysis. Input lists the relations that the two blocks
 * read, and output and summary list the relations it exposes.
 */
class CppPreludeExtension : PreludeExtensionApi(), DfaAnalysisExtension {
    override val baseAnalysis = PreludeAnalysis::class

    override val input: List<RmlRelationDeclaration> by Declarations {
        +GlobalInput.assignmentFromCondition
        +GlobalInputGlobal.globalVarType
        +GlobalInputGlobal.fieldType
        +GlobalInput.localVar
        +GlobalInputGlobal.recordType
        +GlobalInputGlobal.complexType
        +GlobalInputGlobal.volatileType
        +GlobalInputGlobal.unsignedIntType
        +GlobalInputGlobal.pointerType
        +GlobalInputGlobal.referenceType
        +GlobalInputGlobal.constField
        +GlobalInputGlobal.fieldDefaultInit
        +GlobalInputGlobal.fieldInitializer
        +GlobalInput.freeStandingCondition
        +GlobalInputGlobal.constType
        +GlobalInput.arrayVar
        +InputRelations.integerConstant
        +GlobalInput.safeCall
        +GlobalInputPredefined.arrayLengthField
        +GlobalInputPredefined.memoryDeletedField
        +GlobalInput.localReference
        +GlobalInput.mallocCall
    }
    override val output: List<RmlRelationDeclaration> by Declarations { cppPreludeExtensionOutput() }
    override val summary: List<RmlRelationDeclaration> by Declarations {
        +allMallocCalls
        +globalIntegerConstant
    }

    override val program: RmlStatementBlock by Program {
        // Adds each (s, v) that assignmentFromCondition holds for any third column, so conditional
        // assignments also count as assigned.
        unite(assigned) { s, v ->
            GlobalInput.assignmentFromCondition(s, v, some)
        }
        // Copies integerConstant into globalIntegerConstant, which summary exports.
        assign(globalIntegerConstant) { c -> InputRelations.integerConstant(c) }
        // Adds free-standing conditions to statementWithCondition and keeps the tuples it already
        // had.
        unite(statementWithCondition) { s, o ->
            GlobalInput.freeStandingCondition(s, o)
        }

        assign(unsafeType) { t ->
            GlobalInputGlobal.complexType(t) +
                    GlobalInputGlobal.volatileType(t)
        }
        assign(varType) { v, t ->
            GlobalInput.localVar(v, t) +
                    GlobalInputGlobal.globalVarType(v, t)
        }

        // First of three ordered steps: drop from store each (s, v, f) that copyFields holds for
        // any fourth column. This runs before copyFields is narrowed, so record-typed copies
        // removed here stay removed.
        assign(store) { s, v, f ->
            store(s, v, f) * not(copyFields(s, v, f, some))
        }
        // Keeps a copy tuple only when some fieldType t of f is a pointer, a reference or not a
        // recordType. A field whose only type is a plain record loses its copy tuples.
        assign(copyFields) { s, v1, f, v2 ->
            copyFields(s, v1, f, v2) * exist { t: T ->
                GlobalInputGlobal.fieldType(f, some, t) *
                        (GlobalInputGlobal.pointerType(t) +
                                GlobalInputGlobal.referenceType(t) +
                                not(GlobalInputGlobal.recordType(t, some)))
            }
        }
        // Puts the surviving copies back into store. Example: if copyFields holds (s, v, f1, w)
        // and (s, v, f2, w), where f1 is a pointer and f2 only a record, store ends with (s, v,
        // f1) but not (s, v, f2).
        assign(store) { s, v, f ->
            store(s, v, f) + copyFields(s, v, f, some)
        }

        // A const field gets a value only if it has no fieldDefaultInit and has a
        // fieldInitializer. If it has several initializer tuples, each c is kept.
        assign(constFieldValue) { f, c ->
            GlobalInputGlobal.constField(f) *
                    not(GlobalInputGlobal.fieldDefaultInit(f)) *
                    GlobalInputGlobal.fieldInitializer(f, c)
        }

        // values of unsigned locals are restricted to non-negative constants
        assign(varPossibleValues) { v, c ->
            (not(exist { t: T ->
                GlobalInput.localVar(v, t) *
                        GlobalInputGlobal.unsignedIntType(t)
            }) + RmlVariableComparisonExpr(c.argument, const<C>("0").argument, AttributeBinOp.GTEQ)) *
                    possibleValues(c)
        }

        // v is unsafe if some varType t is a non-const reference and v is not in parameter's third
        // column, or if t is in unsafeType and v is not in arrayVar's second column.
        assign(InputRelations.unsafeVariable) { v ->
            exist { t: T ->
                varType(v, t) * (
                        (GlobalInputGlobal.referenceType(t) * not(InputRelationsGlobal.parameter(some, some, v)) *
                                not(GlobalInputGlobal.constType(t))) +
                                (unsafeType(t) * not(GlobalInput.arrayVar(some, v, some)))
                        )
            }
        }

        // Removes unresolved calls whose o appears in the second column of safeCall.
        assign(unresolvedCall) { s, o ->
            unresolvedCall(s, o) * not(GlobalInput.safeCall(some, o))
        }

        // Adds both predefined fields to magicField without clearing it.
        unite(magicField) { f ->
            GlobalInputPredefined.memoryDeletedField(f) +
                    GlobalInputPredefined.arrayLengthField(f)
        }
    }

    override val evaluatePossibleValues: RmlStatementBlock by Program {
        // Must run before the next assign, which reads allMallocCalls.
        unite(allMallocCalls) { c -> GlobalInput.mallocCall(some, c) }
        // Drops malloc-call constants and any c whose localReference flag is the false constant.
        // The !! throws if that constant has no key.
        assign(possibleValues) { c -> possibleValues(c) *
                not(allMallocCalls(c)) *
                not(GlobalInput.localReference(c, const<B>(DfaConstants.falseValue.key!!)))
        }
    }
}
