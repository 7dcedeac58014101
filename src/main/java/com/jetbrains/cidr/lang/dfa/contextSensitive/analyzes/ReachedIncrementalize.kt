/*
 * Sets up incrementalization of reached. The init block seeds it once from CumulativeReached, and
 * the loop block then extends it by one jump step and unites the result into CumulativeReached.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.IncrementalizeBuilder

internal class ReachedIncrementalize(private val analysis: MayPointsToAnalysis) :
    (IncrementalizeBuilder) -> Unit {
    override fun invoke(incrementalizer: IncrementalizeBuilder) {
        incrementalizer.init(ReachedInitBlock(analysis))
        incrementalizer.loop(ReachedLoopBlock(analysis))
    }
}
