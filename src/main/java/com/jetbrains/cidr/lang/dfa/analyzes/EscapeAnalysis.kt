/*
 * Declares a relational escape analysis: input lists the relations it reads, output the four it
 * publishes, temp the intermediate ones, and program computes them top to bottom. OutOfScope and
 * OwnerInvalidated are built incrementally from helper rules. Reads of variables holding local
 * references to such owners then become the two pointer-usage outputs. Next, EscapedConstant
 * gathers local references that leave through a return, a pointer variable or a heap field. The
 * last assignments project it onto variables and onto local references in LocalRefToTempObj.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.incomingPT
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.outgoingPT
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.store
import com.intellij.rml.dfa.analyzes.extensions.callContext
import com.intellij.rml.dfa.analyzes.extensions.modifiedGlobalsPT
import com.intellij.rml.dfa.analyzes.extensions.modifiedHeapPT
import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.extensions.substitutePlaceholders
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecificationBase
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.rml.dsl.ast.RmlStatementBlock
import com.intellij.rml.dfa.rml.dsl.lang.Any
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation4
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined

/**
 * Overrides input, output, temp and program of DfaAnalysisSpecificationBase. The helper rule
 * classes receive this instance so they can join with its internal relations.
 */
class EscapeAnalysis : DfaAnalysisSpecificationBase() {

    /**
     * Besides the program's own relations, this includes the points-to relations and the
     * call-related ones (callContext, modifiedHeapPT, modifiedGlobalsPT, substitutePlaceholders)
     * that the helper rule classes read.
     */
    override val input: List<RmlRelationDeclaration> by Declarations {
        +GlobalInputGlobal.pointerType
        +GlobalInputGlobal.referenceType
        +GlobalInputGlobal.recordType
        +InputRelationsGlobal.parameter
        +GlobalInput.localVar
        +GlobalInputGlobal.functionReturnType
        +GlobalInput.endOfScope
        +GlobalInput.loopNode
        +GlobalInput.contextInfo
        +GlobalInput.varMutation
        +GlobalInput.read
        +GlobalInput.write
        +GlobalInputGlobal.globalVarType
        +GlobalInputGlobal.fieldType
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
    }

    /**
     * Each of these four relations is filled by exactly one assign in program.
     */
    override val output: List<RmlRelationDeclaration> by Declarations {
        +invalidatedPointerUsage
        +outOfScopePointerUsage
        +escapedVarLocalReference
        +escapedObjectLocalReference
    }

    /**
     * These relations are internal rather than private so the helper rule classes can read them
     * through their analysis parameter. Each is also listed in temp.
     */
    internal val OutOfScope: RmlRelation2<S, V> = RmlRelation2("OutOfScope")
    internal val OwnerInvalidated: RmlRelation3<S, V, V> = RmlRelation3("OwnerInvalidated")
    internal val LocalReferenceHolder: RmlRelation4<S, V, V, B> = RmlRelation4("LocalReferenceHolder")
    internal val EscapedLocalReference: RmlRelation2<O, C> = RmlRelation2("EscapedLocalReference")
    /**
     * EscapedConstant(s, k, o, c): at a reached (s, k), local reference c leaves through o by a
     * return, a pointer variable or a heap field; these are the three rules in program.
     */
    internal val EscapedConstant: RmlRelation4<S, K, O, C> = RmlRelation4("EscapedConstant")
    /**
     * LocalReferenceContainer(s, k, c1, c2): c1 reaches local reference c2 through zero or more
     * heap edges at (s, k).
     */
    internal val LocalReferenceContainer: RmlRelation4<S, K, C, C> = RmlRelation4("LocalReferenceContainer")
    /**
     * Filled from localReference with the flag ignored. The escape rules use it to tolerate
     * unknownConst targets and to exclude the call-based routes.
     */
    internal val LocalRefToTempObj: RmlRelation1<C> = RmlRelation1("LocalRefToTempObj")

    /**
     * Types through which a local can be reached: any pointer type or any reference type.
     */
    internal val ReferencableType: RmlRelation1<T> = RmlRelation1("ReferencableType")

    /**
     * Relations computed by program but not published in output.
     */
    override val temp: List<RmlRelationDeclaration> by Declarations {
        +OutOfScope
        +OwnerInvalidated
        +LocalReferenceHolder
        +EscapedLocalReference
        +EscapedConstant
        +LocalReferenceContainer
        +LocalRefToTempObj
        +ReferencableType
    }

    override val program: RmlStatementBlock by Program {
        // Computed first because FunctionReturnRule, FieldTypeRule and UniteReferencableTypeRule
        // join with it later in this block.
        assign(ReferencableType) { t: T ->
            GlobalInputGlobal.pointerType(t) + GlobalInputGlobal.referenceType(t)
        }

        // init gives the starting contents from IncrementalEndOfScope. The following assign, built
        // from a rule that receives this analysis, is the update step.
        incrementalize(OutOfScope) {
            init { assign(OutOfScope, IncrementalEndOfScope) }
            assign(OutOfScope, IncrementalEndOfScopeExists(this@EscapeAnalysis))
        }
        // The B column is kept because the invalidation rule requires const(true), while the
        // out-of-scope rule accepts any value. At s, v holds a local reference c to v2 whose flag is b.
        assign(LocalReferenceHolder) { s: S, v: V, v2: V, b: B ->
            exist { c: C -> incomingPT(s, some, v, c) * GlobalInput.varLocalReference(c, v2) * GlobalInput.localReference(c, b) }
        }
        // Same seed-and-step shape as OutOfScope. It must stay above invalidatedPointerUsage,
        // which reads OwnerInvalidated.
        incrementalize(OwnerInvalidated) {
            init { assign(OwnerInvalidated, OwnerInvalidatedAssign(this@EscapeAnalysis)) }
            assign(OwnerInvalidated, OwnerInvalidatedExists(this@EscapeAnalysis))
        }
        // Pairs each object o with variable v when InvalidatedPointerUsageRule matches for some
        // s1, s2 and v2; the rule's quantified variables are hidden by exist.
        assign(invalidatedPointerUsage) { o: O, v: V ->
            exist(InvalidatedPointerUsageRule(this, v, o, this@EscapeAnalysis))
        }
        // Pairs o with v when OutOfScopePointerUsageRule matches for some s and v2.
        assign(outOfScopePointerUsage) { o: O, v: V ->
            exist(OutOfScopePointerUsageRule(this, v, o, this@EscapeAnalysis))
        }

        // The flag column is left open, so every local reference c is included, whatever its B
        // value.
        assign(LocalRefToTempObj) { c: C -> GlobalInput.localReference(c, some) }
        incrementalize(LocalReferenceContainer) {
            // Base case: each local reference contains itself, paired with every (s, k) accepted
            // by Any.
            init { assign(LocalReferenceContainer) { s: S, k: K, c1: C, c2: C -> GlobalInput.localReference(c1, some) * (c1 equals c2) * Any(s, k) } }
            // Step: prepend one heap edge to an existing container chain (see ContainerRule).
            assign(LocalReferenceContainer, ContainerRule(this@EscapeAnalysis))
        }
        // Route one: a reached return of constant c from o, only inside a current function whose
        // return type is a pointer or reference type.
        assign(EscapedConstant) { s: S, k: K, o: O, c: C ->
            reached(s, k) * InputRelations.returnConstStmt(s, o, c) * exist(FunctionReturnRule(this, this@EscapeAnalysis))
        }
        // escapes through a pointer variable
        unite(EscapedConstant) { s: S, k: K, o: O, c: C ->
            exist(UniteOutgoingPointerRule(this, s, k, c, this@EscapeAnalysis, o))
        }
        // escapes through a field of a heap object
        unite(EscapedConstant) { s: S, k: K, o: O, c: C ->
            exist(FieldOutgoingHeapRule(this, s, k, c, this@EscapeAnalysis, o))
        }

        // Drops s and k, so each (o, c) appears once however many statements produced it.
        assign(EscapedLocalReference) { o: O, c: C ->
            exist { s: S, k: K -> EscapedConstant(s, k, o, c) }
        }
        // Removes every c that appears as a placeholderValue under any first column, so
        // placeholder values are never reported.
        subtract(EscapedLocalReference) { _: O, c: C -> InputRelationsPredefined.placeholderValue(some, c) }

        // An escaped c with no varLocalReference entry contributes no row here.
        assign(escapedVarLocalReference) { o: O, v: V ->
            exist { c: C -> EscapedLocalReference(o, c) * GlobalInput.varLocalReference(c, v) }
        }

        // Reports o once if any escaped c is in LocalRefToTempObj, however many such c exist.
        assign(escapedObjectLocalReference) { o: O ->
            exist { c: C -> EscapedLocalReference(o, c) * LocalRefToTempObj(c) }
        }
    }
}
