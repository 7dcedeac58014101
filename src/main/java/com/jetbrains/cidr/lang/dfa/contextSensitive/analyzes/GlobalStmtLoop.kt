/*
 * Loop step for GlobalStmtWithJumps, assigning it the relation that GlobalStmtLoopRule builds from
 * the analysis.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

internal class GlobalStmtLoop(private val analysis: PreludeAnalysis) : (StatementBlockBuilder) -> Unit {
    override operator fun invoke(builder: StatementBlockBuilder) {
        with(builder) {
            assign(analysis.GlobalStmtWithJumps, GlobalStmtLoopRule(analysis))
        }
    }
}
