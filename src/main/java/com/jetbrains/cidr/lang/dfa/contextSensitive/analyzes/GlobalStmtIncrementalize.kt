/*
 * Registers how GlobalStmtWithJumps is computed step by step: GlobalStmtInit supplies the starting
 * assignment and GlobalStmtLoop supplies the loop step.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.IncrementalizeBuilder

internal class GlobalStmtIncrementalize(private val analysis: PreludeAnalysis) : (IncrementalizeBuilder) -> Unit {
    override operator fun invoke(builder: IncrementalizeBuilder) {
        builder.init(GlobalStmtInit(analysis))
        builder.loop(GlobalStmtLoop(analysis))
    }
}
