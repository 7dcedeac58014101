/*
 * Sets up the incremental run of the may-points-to analysis by giving the builder an init block
 * made from the analysis and then a loop body. Each pass reassigns the four per-kind condition
 * relations, derives conditionHolds from them and recomputes reached.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.IncrementalizeBuilder

class IncrementalizeBlock(private val analysis: MayPointsToAnalysis) : (IncrementalizeBuilder) -> Unit {

  override fun invoke(incrementalize: IncrementalizeBuilder) {
    incrementalize.init(initBlock(analysis))

    // Each iteration recomputes the condition facts and reachability, then folds them into the cumulative relations
    incrementalize.loop {
      assign(analysis.ConstConditionHolds, constConditionHoldsFn(analysis))
      assign(analysis.VarConditionHolds, varConditionHoldsFn(analysis))
      assign(analysis.CallConditionHolds, callConditionHoldsFn(analysis))
      assign(analysis.ComparisonConditionHolds, comparisonConditionHoldsFn(analysis))

      assign(conditionHolds, conditionHoldsFn(analysis))
      unite(analysis.ConditionHoldsCumulative, conditionHoldsCumulativeFn)

      // For each statement s and context k, reached is the plus of the existFirst and existSecond
      // terms. Note that the two helpers take their arguments in different orders: k then s, and s
      // then k.
      assign<S, K>(reached) { s, k ->
        plus(exist(existFirst(this, analysis, k, s)), exist(existSecond(this, analysis, s, k)))
      }

      // Unlike reached, CumulativeReached is updated with unite instead of assign.
      unite<S, K>(analysis.CumulativeReached) { s, k -> this(reached, s, k) }
    }
  }
}
