/*
 * Specifies a may-points-to data-flow analysis as a relational program. Fields declare named
 * relations over the imported column types, the temp block registers them, and the program block
 * defines each one with assign rules joined by and/or over other relations. The program stops
 * first if the global input reports errors. It then derives comparison filters, function-context
 * and usage relations, and computes the mutually dependent points-to group in one incrementalize
 * block. Rules that read relations assigned earlier, such as EqualityToConstNodeFilter reading
 * EqualityToConstNode, depend on that order.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.cidr.lang.dfa.contextSensitive.Declarations
import com.jetbrains.cidr.lang.dfa.contextSensitive.DfaAnalysisSpecification
import com.jetbrains.cidr.lang.dfa.contextSensitive.Program
import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.I
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.P
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ConstFalse
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation1
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation2
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation3
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlRelation4

/**
 * Supplies input, output, temp and program to DfaAnalysisSpecification through delegated
 * properties; options declared here are read inside program as conditions.
 */
class MayPointsToAnalysis : DfaAnalysisSpecification() {
    internal val GlobalMode = option("GlobalMode", false)
    /**
     * Defaults to false; the If block near the end of program runs only when it is set.
     */
    internal val CollectResultForQuickDoc = option("CollectResultForQuickDoc", false)


    override val input by Declarations(MayPointsToAnalysisInput)

    override val output by Declarations(MayPointsToAnalysisOutput)
    /**
     * Read by the globalJump rule as a step from s to s_next entering n_next, joined with
     * CumulativeReached on s.
     */
    internal val ReachedPrev = RmlRelation3<S, S, K>("ReachedPrev")
    internal val CumulativeReached = RmlRelation2<S, K>("CumulativeReached")
    internal val ReachedUnconditionally = RmlRelation2<S, K>("ReachedUnconditionally")
    /**
     * Accumulates conditionHolds facts: its rule ORs the relation with itself, so a fact once
     * derived stays in later rounds of the points-to group.
     */
    internal val ConditionHoldsCumulative = RmlRelation4<S, K, O, B>("ConditionHoldsCumulative")
    internal val OutgoingPTAll = RmlRelation4<S, K, V, C>("OutgoingPTAll")
    /**
     * Union of the two filtered const-check relations, keyed by statement, value and constant
     * only.
     */
    internal val PTFilter = RmlRelation3<S, V, C>("PTFilter")
    internal val CumulativePT = RmlRelation4<S, K, V, C>("CumulativePT")
    internal val FieldsPT = RmlRelation2<V, C>("FieldsPT")
    internal val CumulativeCallPT = RmlRelation2<O, C>("CumulativeCallPT")

    /**
     * Holds each m whose FunctionDefinition fact carries the fixed marker string used in its rule.
     */
    internal val FunctionWithMissingReturn = RmlRelation1<M>("FunctionWithMissingReturn")

    internal val AssignmentFromConstAll = RmlRelation4<S, K, V, C>("AssignmentFromConstAll")

    internal val MayAliased = RmlRelation4<S, K, V, V>("MayAliased")
    internal val MayNotAliased = RmlRelation4<S, K, V, V>("MayNotAliased")

    private val LoopConditionUpdated = RmlRelation1<O>("LoopConditionUpdated")
    private val LoopExit = RmlRelation2<I, I>("LoopExit")

    private val LoopWithExtraExit = RmlRelation1<I>("LoopWithExtraExit")
    private val EndlessLoopEntry = RmlRelation1<I>("EndlessLoopEntry")

    internal val FunctionWithContexts = RmlRelation1<M>("FunctionWithContexts")
    /**
     * Grows from StartStmt2 by self-union inside its incrementalize block, so it keeps every start
     * statement and context seen across rounds.
     */
    internal val FunctionStatementWithContext = RmlRelation4<M, O, S, K>("FunctionStatementWithContext")

    internal val ValueUsed = RmlRelation2<S, V>("ValueUsed")
    /**
     * Pairs of statements that both read the same value, built from ValueUsed.
     */
    internal val ValueUsed2 = RmlRelation3<S, S, V>("ValueUsed2")

    private val DeletedMemory = RmlRelation3<S, K, C>("DeletedMemory")
    private val DeletedPointer = RmlRelation3<S, K, V>("DeletedPointer")

internal val EqualityToConstNode = RmlRelation3<S, V, C>("EqualityToConstNode")
internal val NonEqualityToConstNode = RmlRelation3<S, V, C>("NonEqualityToConstNode")
internal val ComparisonWithConstNode = RmlRelation4<S, V, C, P>("ComparisonWithConstNode")


    internal val EqualityToConstNodeFilter = RmlRelation3<S, V, C>("EqualityToConstNodeFilter")
    internal val NonEqualityToConstNodeFilter = RmlRelation3<S, V, C>("NonEqualityToConstNodeFilter")

    internal val ComparisonWithConstNodeFilter = RmlRelation3<S, V, C>("ComparisonWithConstNodeFilter")

internal val ComparisonWithConstNodeFilterCumulative = RmlRelation3<S, V, C>("ComparisonWithConstNodeFilterCumulative")


    private val WriteReachable = RmlRelation3<S, V, O>("WriteReachable")

    private val SuppressConstantConds = RmlRelation1<O>("SuppressConstantConds")

    private val UnusedBinding = RmlRelation1<O>("UnusedBinding")


    internal val ConstConditionHolds = RmlRelation4<S, K, O, B>("ConstConditionHolds")
    internal val VarConditionHolds = RmlRelation4<S, K, O, B>("VarConditionHolds")
    internal val CallConditionHolds = RmlRelation4<S, K, O, B>("CallConditionHolds")
    internal val ComparisonConditionHolds = RmlRelation4<S, K, O, B>("ComparisonConditionHolds")


    internal val MallocCallWithDispatcher = RmlRelation1<C>("MallocCallWithDispatcher")

    /**
     * Start statements restricted to functions in FunctionWithContexts whose statement s is also
     * in CumulativeReached with context n.
     */
    internal val StartStmt2 = RmlRelation4<M, O, S, K>("StartStmt2")

    internal val ComparisonWithVarBranch = RmlRelation4<S, V, V, P>("ComparisonWithVarBranch")
    internal val ComparisonWithConstBranch = RmlRelation4<S, V, C, P>("ComparisonWithConstBranch")

    internal val IncomingPTAllCumulative = RmlRelation4<S, K, V, C>("IncomingPTAllCumulative")


    /**
     * The relations the program computes for itself are registered here as temporary; what it
     * reads and produces is declared by MayPointsToAnalysisInput and MayPointsToAnalysisOutput.
     */
    override val temp by Declarations {
        + ReachedPrev
        + CumulativeReached
        + ReachedUnconditionally
        + ConditionHoldsCumulative
        + OutgoingPTAll
        + PTFilter
        + CumulativePT
        + FieldsPT
        + CumulativeCallPT
        + FunctionWithMissingReturn
        + AssignmentFromConstAll
        + MayAliased
        + MayNotAliased
        + LoopConditionUpdated
        + LoopExit
        + LoopWithExtraExit
        + EndlessLoopEntry
        + FunctionWithContexts
        + FunctionStatementWithContext
        + ValueUsed
        + ValueUsed2
        + DeletedMemory
        + DeletedPointer
        + EqualityToConstNode
        + NonEqualityToConstNode
        + ComparisonWithConstNode
        + EqualityToConstNodeFilter
        + NonEqualityToConstNodeFilter
        + ComparisonWithConstNodeFilter
        + WriteReachable
        + SuppressConstantConds
        + UnusedBinding
        + ConstConditionHolds
        + VarConditionHolds
        + CallConditionHolds
        + ComparisonConditionHolds
        + MallocCallWithDispatcher
        + StartStmt2
        + ComparisonWithVarBranch
        + ComparisonWithConstBranch
        + IncomingPTAllCumulative
        + ComparisonWithConstNodeFilterCumulative
    }



    override val program by Program {
        // Any hasErrors value other than ConstFalse aborts before a single relation is computed.
        If(not(equals(GlobalInput.hasErrors, ConstFalse))) {
            abort("Found errors while processing code")
        }

        // A triple qualifies only when it is in both alloc and EqualityCheckConstNode and its (x,
        // n) pair is in StaticNode. For example, alloc(s1, x, n1) with EqualityCheckConstNode(s1,
        // x, n1) but no StaticNode(x, n1) yields nothing.
        assign(EqualityToConstNode) { s, x, n ->
            alloc(s, x, n) and
                    StaticNode(x, n) and
                    EqualityCheckConstNode(s, x, n)
        }

        assign(NonEqualityToConstNode) { s, x, n ->
            alloc(s, x, n) and
                    StaticNode(x, n) and
                    NonEqualityCheckConstNode(s, x, n)
        }


        assign(ComparisonWithVarBranch) { s, b, y, operator ->
            ConditionAssignsValue(b, y) and
                    ComparisonOperator(b, y, operator)
        }

        assign(ComparisonWithConstBranch) { s, b, n, operator ->
            alloc(s, b, n) and ComparisonOperator(b, n, operator)
        }

        // noNegatedCheckToConst takes only x and n. That means one pair result keeps or drops
        // every s for that pair together.
        assign(EqualityToConstNodeFilter) { s, x, n ->
            EqualityToConstNode(s, x, n) and
                    noNegatedCheckToConst(x, n)
        }

        // Mirror of the equality filter: non-equality facts survive only when
        // noPositiveCheckToConst holds for the same (x, n).
        assign(NonEqualityToConstNodeFilter) { s, x, n ->
            NonEqualityToConstNode(s, x, n) and
                    noPositiveCheckToConst(x, n)
        }

        assign(FunctionWithMissingReturn) { m ->
            FunctionDefinition(m, "I_fake")
        }

        // Selects each m having a startStmt fact with the two fixed literal arguments used here.
        assign(FunctionWithContexts) { m ->
            GlobalInput.startStmt(m, "dummy_context", "dummy_n")
        }

        assign(MallocCallWithDispatcher) { rn ->
            GlobalInput.mallocCall(rn)
        }

        // Three-way join: m must have contexts, startStmt links m to rd and s, and
        // CumulativeReached supplies the context n for s.
        assign(StartStmt2) { m, rd, s, n ->
            FunctionWithContexts(m) and
                    GlobalInput.startStmt(m, rd, s) and
                    CumulativeReached(s, n)
        }

        incrementalize(FunctionStatementWithContext) {
            // Union of the fresh StartStmt2 facts with the relation's own earlier facts, so the
            // relation only grows.
            assign(FunctionStatementWithContext) { m, rd, s, n ->
                StartStmt2(m, rd, s, n) or
                        FunctionStatementWithContext(m, rd, s, n)
            }
        }

        // Produces a jump from (s, n) to (s_next, n_next) only for statements s already reached in
        // context n.
        assign(globalJump) { s, n, s_next, n_next ->
            ReachedPrev(s, s_next, n_next) and CumulativeReached(s, n)
        }

        assign(PTFilter) { s, x, rn ->
            EqualityToConstNodeFilter(s, x, rn) or
                    NonEqualityToConstNodeFilter(s, x, rn)
        }

        assign(AssignmentFromConstAll) { s, n, x, rn ->
            specialContextTag2(rn) and
                    nodeAssignsVarWithValInt(n, x, rn)
        }

        assign(FieldsPT) { x, rn ->
            fieldPointsTo(x, rn)
        }

        // Wrapped in incrementalize so ReachedUnconditionally is maintained across updates of
        // unconditionalReach rather than rebuilt from nothing.
        incrementalize(ReachedUnconditionally) {
            assign(ReachedUnconditionally) { s, n ->
                unconditionalReach(s, n)
            }
        }

        incrementalize(ValueUsed) {
            assign(ValueUsed) { s, x ->
                readVar(s, x)
            }
        }

        // The join on x also pairs each statement with itself. If ValueUsed holds (s1, x) and (s2,
        // x), the result is (s1, s1, x), (s1, s2, x), (s2, s1, x) and (s2, s2, x).
        assign(ValueUsed2) { s, s_next, x ->
            ValueUsed(s, x) and ValueUsed(s_next, x)
        }

        print("Computing All PT")
        // Mutually dependent points-to relations are computed together
        incrementalize(
incomingPTAll,
OutgoingPTAll,
reached,
callPT,
conditionHolds,
ComparisonWithConstNode,
ComparisonWithConstNodeFilter
        ) {
            // Outgoing points-to for each statement and context combines the intraprocedural
            // OutgoingPT with facts prepared for calls.
            assign(OutgoingPTAll) { s, n, x, rn ->
                OutgoingPT(s, n, x, rn) or
                        prepareOutgoingCallPTAll(s, n, x, rn)
            }

            // Self-union keeps every condition outcome derived in any round of this block.
            assign(ConditionHoldsCumulative) { s, b, r, value ->
                conditionHolds(s, b, r, value) or
                        ConditionHoldsCumulative(s, b, r, value)
            }

            // Keeps only constant-branch comparisons whose (x, n) pair is static, carrying the
            // operator position pos through unchanged.
            assign(ComparisonWithConstNode) { s, x, n, pos ->
                ComparisonWithConstBranch(s, x, n, pos) and
                        StaticNode(x, n)
            }

            // Same union as PTFilter, but it is recomputed inside this group so members of the
            // group see it.
            assign(ComparisonWithConstNodeFilter) { s, x, n ->
                EqualityToConstNodeFilter(s, x, n) or
                        NonEqualityToConstNodeFilter(s, x, n)
            }
        }
        // Ends the line opened by the progress message printed before the points-to group.
        println("")

        // Derived after the points-to group finishes, so dereferencesNull reads the group's final
        // facts.
        assign(nullDereference) { o ->
            dereferencesNull(o)
        }

        // Each (m, i) from constantArgument becomes a constantParameter fact with no extra
        // filtering.
        assign(constantParameter) { m, i ->
            constantArgument(m, i)
        }

        // Copies constantReturn into constantFunctionResult as (m, c) pairs.
        assign(constantFunctionResult) { m, c ->
            constantReturn(m, c)
        }

        If(CollectResultForQuickDoc) {
        }

        println("Finished")
    }
}
