/*
 * Sets up incremental evaluation of the analysis: the init step runs initBlock once, then each
 * loop pass re-assigns ReachedUnconditionally from reachedUnconditionallyExpr.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.IncrementalizeBuilder

class MayPointsToAnalysisIncrementalize(private val analysis: MayPointsToAnalysis) : (IncrementalizeBuilder) -> Unit {
  override fun invoke(incrementalize: IncrementalizeBuilder): Unit = incrementalize.run {
    init({ initBlock(analysis)() })
    loop {
      assign(analysis.ReachedUnconditionally, reachedUnconditionallyExpr(analysis)())
    }
  }
}
