/*
 * Registers InitBlock as the init step and LoopBlock as the loop step on the incrementalize
 * builder. Both assign FunctionStatementWithContext of the same analysis.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.IncrementalizeBuilder

internal class IncrementalizeBlock(private val analysis: MayPointsToAnalysis) :
    (IncrementalizeBuilder) -> Unit {
    override fun invoke(incrementalize: IncrementalizeBuilder) {
        incrementalize.init(InitBlock(analysis))
        incrementalize.loop(LoopBlock(analysis))
    }
}
