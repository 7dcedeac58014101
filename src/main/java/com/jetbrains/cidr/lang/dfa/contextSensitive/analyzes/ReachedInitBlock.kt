/*
 * Init block of the incrementalization: a single assignment of reached built by ReachedInitAssign.
 * It is registered before ReachedLoopBlock.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

internal class ReachedInitBlock(private val analysis: MayPointsToAnalysis) :
    (StatementBlockBuilder) -> Unit {
    override fun invoke(block: StatementBlockBuilder) {
        block.assign(reached, ReachedInitAssign(analysis))
    }
}
