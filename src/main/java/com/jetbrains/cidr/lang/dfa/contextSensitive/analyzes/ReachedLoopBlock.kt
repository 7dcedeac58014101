/*
 * One loop iteration. First reached is recomputed from its previous value through
 * ReachedLoopAssign, then ReachedLoopUnite unites the new reached into CumulativeReached. The
 * order matters because the unite reads the freshly assigned reached.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

internal class ReachedLoopBlock(private val analysis: MayPointsToAnalysis) :
    (StatementBlockBuilder) -> Unit {
    override fun invoke(block: StatementBlockBuilder) {
        block.assign(reached, ReachedLoopAssign)
        block.unite(analysis.CumulativeReached, ReachedLoopUnite)
    }
}
