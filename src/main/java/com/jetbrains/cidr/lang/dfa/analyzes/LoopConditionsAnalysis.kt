/*
 * Flags loop conditions whose variables nothing in the loop can change, using facts about nodes,
 * contexts, writes, loop structure and variable types. Each rule below builds on the ones above
 * it. Unreachable nodes are found first and feed the reachable loop exits. Those feed the loops
 * with an exit besides the condition check, which in turn feed the set of conditions treated as
 * updated. The output keeps each condition and variable pair outside that set whose check sits in
 * a reached context of the current function. In the rules, plus acts as or, star as and, bang as
 * negation, and some leaves an argument unconstrained.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.conditionHolds
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.uncontrolledVar
import com.intellij.rml.dfa.analyzes.unresolvedCall
import com.intellij.rml.dfa.analyzes.extensions.contextFilter
import com.intellij.rml.dfa.analyzes.input.I
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.Declarations
import com.intellij.rml.dfa.rml.dsl.DfaAnalysisSpecificationBase
import com.intellij.rml.dfa.rml.dsl.Program
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.unsafeType
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.varType
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

/** Loop conditions whose variables the loop never updates. */
val loopConditionNotUpdated: RmlRelation2<O, V> = RmlRelation2("LoopConditionNotUpdated")

/**
 * Declares the relations it reads, one output relation and four intermediate relations listed
 * under temp, so loopConditionNotUpdated is the only declared result.
 */
class LoopConditionsAnalysis : DfaAnalysisSpecificationBase() {
    // Nodes with no context at all, or whose every context is not reached. A node with two
    // contexts, one of them reached, is not in this set.
    internal val UnreachableNode: RmlRelation1<I> = RmlRelation1("UnreachableNode")
    // Pairs of a loop entry and a node of that loop that jumps to a node outside the loop that is
    // not unreachable. A break that jumps past the loop makes its node an exit, and the entry
    // itself can also be one.
    internal val LoopExit: RmlRelation2<I, I> = RmlRelation2("LoopExit")
    // Loop entries with a reachable exit node that has no loop condition variable. An exit other
    // than the entry always qualifies, and when any node of the loop has a post condition even the
    // entry qualifies.
    internal val LoopWithExtraExit: RmlRelation1<I> = RmlRelation1("LoopWithExtraExit")
    // Conditions treated as possibly changed by their loop; any condition in this set is left out
    // of the output, so adding a case here only removes reports.
    internal val LoopConditionUpdated: RmlRelation1<O> = RmlRelation1("LoopConditionUpdated")

    // Relations the rules below read: control flow jumps and contexts, writes, loop structure,
    // variable types, reachability, condition outcomes, the current function and call facts.
    override val input by Declarations {
        +GlobalInput.nodeJump
        +GlobalInput.contextInfo

        +InputRelations.write

        +GlobalInput.loopConditionVar
        +GlobalInput.loopConditionEntryNode
        +GlobalInput.loopNode
        +GlobalInput.loopWithPostCondition

        +GlobalInput.localVar
        +varType
        +unsafeType

        +uncontrolledVar
        +reached
        +conditionHolds
        +contextFilter
        +InputRelations.curFunction

        +GlobalInputGlobal.referenceType
        +GlobalInputGlobal.recordType
        +GlobalInputGlobal.arrayType
        +GlobalInputGlobal.pointerType
        +InputRelations.callExpression
        +unresolvedCall
    }

    // The only relation this analysis declares as its result: pairs of a condition and a variable
    // it checks.
    override val output by Declarations {
        +loopConditionNotUpdated
    }

    // Only inputs and relations assigned earlier appear in each rule, and the derived relations
    // that appear negated, UnreachableNode and LoopConditionUpdated, are each assigned by a single
    // rule above their use.
    override val program by Program {

        // Nodes without any context, or whose contexts are all unreached
        assign(UnreachableNode) { i ->
            !GlobalInput.contextInfo(i, some) +
                    forAll { s: S ->
                        implies(
                            GlobalInput.contextInfo(i, s),
                            !reached(s, some)
                        )
                    }
        }

        // Loop nodes that jump to a reachable node outside the loop
        assign(LoopExit) { entry, exit ->
            (
                    GlobalInput.loopNode(entry, exit) *
                            exist { i: I ->
                                (
                                        GlobalInput.nodeJump(exit, i) *
                                                !UnreachableNode(i)
                                        ) * !GlobalInput.loopNode(entry, i)
                            }
                    )
        }


        // Loops with an exit that is not a loop condition check
        assign(LoopWithExtraExit) { entry ->
            exist { exit: I ->
                (
                        LoopExit(entry, exit) *
                                (
                                        exist { i: I ->  GlobalInput.loopNode(entry, i) * GlobalInput.loopWithPostCondition(i) } +
                                                !RmlVariableComparisonExpr(exit.argument, entry.argument, AttributeBinOp.EQ)
                                        )
                        ) * !GlobalInput.loopConditionVar(exit, some, some)
            }
        }

        // A condition counts as updated when any variable v it checks at node i1 has an unsafe,
        // record, array or pointer type. It also counts when the loop entered at entry is not
        // simple for i1: the entry's context has a call or an unresolved call, the loop has an
        // extra exit, or i1 is not a node of that loop. Finally, it counts when a reached context
        // of a loop node i2 writes v, leaves v uncontrolled, or v is a local of reference type.
        // One such variable is enough.
        assign(LoopConditionUpdated) { o ->
            (
                    exist { v: V, i1: I ->
                            GlobalInput.loopConditionVar(i1, v, o) *
                                    (exist { t: T -> varType(v, t) * (unsafeType(t) + GlobalInputGlobal.recordType(t, some) + GlobalInputGlobal.arrayType(t) + GlobalInputGlobal.pointerType(t)) } +
                                            exist { i2: I, entry: I ->
                                                GlobalInput.loopConditionEntryNode(
                                                    entry,
                                                    i1
                                                ) *
                                                        (

                                                                (exist { s: S ->
                                                                    GlobalInput.contextInfo(
                                                                        entry,
                                                                        s
                                                                    ) *
                                                                            (
                                                                                    InputRelations.callExpression(s, some, some) +
                                                                                            unresolvedCall(s, some)
                                                                                    )
                                                                } + LoopWithExtraExit(entry) + !GlobalInput.loopNode(
                                                                    entry,
                                                                    i1
                                                                )) +

                                                                (
                                                                        GlobalInput.loopNode(entry, i2) *
                                                                                exist { s2: S ->
                                                                                    (
                                                                                            GlobalInput.contextInfo(
                                                                                                i2,
                                                                                                s2
                                                                                            ) *
                                                                                                    reached(
                                                                                                        s2,
                                                                                                        some
                                                                                                    )
                                                                                            ) *
                                                                                            (
                                                                                                    InputRelations.write(
                                                                                                        s2,
                                                                                                        v,
                                                                                                        some
                                                                                                    ) + //TODO if rhs is not changed ???
                                                                                                            uncontrolledVar(
                                                                                                                s2,
                                                                                                                v
                                                                                                            ) +
                                                                                                            exist { t: T ->
                                                                                                                GlobalInput.localVar(
                                                                                                                    v,
                                                                                                                    t
                                                                                                                ) *
                                                                                                                        GlobalInputGlobal.referenceType(t)
                                                                                                            }
                                                                                                    )
                                                                                }
                                                                        )
                                                        )
                                            }
                                    )
                    })
        }


        // Keeps each pair o, v where o checks v at node i, o is not in LoopConditionUpdated, and i
        // has a context s reached under some k that contextFilter ties to the current function m.
        // Under that k there must be no fact that o can be false, or a fact that o can be true. So
        // a condition with a false fact and no true fact under k is dropped, while one with both
        // is kept.
        assign(loopConditionNotUpdated) { o, v ->
            exist { i: I, s: S ->
                GlobalInput.loopConditionVar(i, v, o) *
                        !LoopConditionUpdated(o) *
                        exist { m: M, k: K ->
                            (
                                    (
                                            ( !conditionHolds(
                                                some,
                                                k,
                                                o,
                                                const(false)
                                            ) + conditionHolds(
                                                some,
                                                k,
                                                o,
                                                const(true)
                                            ) ) * contextFilter(m, k)
                                            ) * InputRelations.curFunction(m)
                                    ) * reached(
                                s,
                                k
                            )
                        } *
                        GlobalInput.contextInfo(i, s)
            }
        }

    }

    // Relations derived only to feed the rules above; they are listed apart from the output
    // declaration.
    override val temp by Declarations {
        +UnreachableNode
        +LoopExit
        +LoopConditionUpdated
        +LoopWithExtraExit
    }
}
