package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

/**
 * Init step of IncrementalizeBlock: gives FunctionStatementWithContext its starting value through
 * StartStmt2Predicate.
 */
internal class InitBlock(private val analysis: MayPointsToAnalysis) : (StatementBlockBuilder) -> Unit {
    override fun invoke(block: StatementBlockBuilder) {
        block.assign(
            analysis.FunctionStatementWithContext,
            StartStmt2Predicate(analysis)
        )
    }
}
