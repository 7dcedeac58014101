package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

/**
 * Init step of IncrementalizeBody: ValueUsed starts as the variables each statement reads, as the
 * program's own ValueUsed rule seeds it; LoopBody then carries them back along the flow.
 */
internal class InitValueUsed(private val analysis: MayPointsToAnalysis) : (StatementBlockBuilder) -> Unit {
    override fun invoke(block: StatementBlockBuilder) {
        block.assign(analysis.ValueUsed) { s, v -> readVar(s, v) }
    }
}
