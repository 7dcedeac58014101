/*
 * Statement block that assigns reached from ReachedAltInitAssign. It is the same step as
 * ReachedInitBlock, built on the alternate assign class.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

internal class ReachedAltInitBlock(private val analysis: MayPointsToAnalysis) :
    (StatementBlockBuilder) -> Unit {
    override fun invoke(block: StatementBlockBuilder) {
        block.assign(reached, ReachedAltInitAssign(analysis))
    }
}
