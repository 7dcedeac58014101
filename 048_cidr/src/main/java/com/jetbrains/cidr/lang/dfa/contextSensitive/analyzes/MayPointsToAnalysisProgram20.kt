/*
 * Builds an incremental fixpoint program for the may-points-to analysis. It runs one
 * initialization block, then a loop body of relation updates written in a fixed order. assign
 * replaces a relation, unite adds tuples to it, and incrementalize runs an update keyed on the
 * listed relations. Two steps depend on GlobalMode. OutgoingPTAll and CumulativePT are each
 * written at several points, so the order of statements decides which contributions later steps
 * can see.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.IncrementalizeBuilder

/**
 * Acts as a function value from the builder to Unit, so it can be passed wherever a
 * program-building callback is expected.
 */
class MayPointsToAnalysisProgram20(
        private val analysis: MayPointsToAnalysis
) : (IncrementalizeBuilder) -> Unit {
    override fun invoke(incrementalize: IncrementalizeBuilder) {
        // Runs once, before the loop, to seed the relations the loop body reads.
        incrementalize.init(analysis.initBlock(analysis))
        incrementalize.loop {
            assign(callPT, analysis.callPTFunction(analysis))
            unite(analysis.CumulativeCallPT, analysis.cumulativeCallPTFunction)
            assign(analysis.ReachedPrev, analysis.reachedPrevFunction)
            unite(analysis.ComparisonWithConstNode, analysis.comparisonWithConstNodeFunction(analysis))
            unite(analysis.ComparisonWithConstNodeFilter, analysis.comparisonWithConstNodeFilterFunction(analysis))
            unite(analysis.ComparisonWithConstNodeFilterCumulative, analysis.comparisonWithConstNodeFilterCumulativeFunction(analysis))
            incrementalize(arrayOf(analysis.OutgoingPTAll), analysis.outgoingPTAllIncrementalize(analysis))
            If(analysis.GlobalMode, analysis.globalModeIf(analysis))
            // The only inline rule: a (v, c) pair joins FieldsPT when the quantified condition
            // built with this loop builder holds.
            unite(analysis.FieldsPT) { v, c -> exist(analysis.fieldsPointsToCondition(this, v, analysis, c)) }
            If(analysis.GlobalMode, analysis.globalModeBranch(analysis))
            unite(analysis.OutgoingPTAll, analysis.outgoingPTAllUpdate(analysis))
            unite(analysis.CumulativePT, analysis.cumulativePTUpdate(analysis))
            assign(analysis.MayAliased, analysis.mayAliasedAssign(analysis))
            assign(analysis.MayNotAliased, analysis.mayNotAliasedAssign(analysis))
            incrementalize(arrayOf(reached), reachedIncrementalize(analysis))
            // reached and all five condition-holds relations are handed over together, so they are
            // updated as one incremental step.
            incrementalize(arrayOf(reached, conditionHolds, analysis.ConstConditionHolds, analysis.VarConditionHolds, analysis.CallConditionHolds, analysis.ComparisonConditionHolds), conditionHoldsIncrementalize(analysis))
            unite(analysis.CumulativeReached, analysis.cumulativeReachedUpdate(analysis))
            unite(analysis.OutgoingPTAll, analysis.outgoingPTAllUpdateFirst(analysis))
            unite(analysis.OutgoingPTAll, analysis.outgoingPTAllUpdateSecond(analysis))
            unite(analysis.CumulativePT, analysis.cumulativePTUpdateSecond(analysis))
            unite(analysis.IncomingPTAllCumulative, analysis.incomingPTAllCumulativeUpdate)
            // Prints a dot as a progress mark.
            print(".")

        }
    }
}
