/*
 * Loop step of IncrementalizeBlock: reassigns FunctionStatementWithContext from LoopAssignRule,
 * whose rule reads FunctionStatementWithContext itself.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

internal class LoopBlock(private val analysis: MayPointsToAnalysis) : (StatementBlockBuilder) -> Unit {
    override fun invoke(block: StatementBlockBuilder) {
        block.assign(
            analysis.FunctionStatementWithContext,
            LoopAssignRule(analysis)
        )
    }
}
