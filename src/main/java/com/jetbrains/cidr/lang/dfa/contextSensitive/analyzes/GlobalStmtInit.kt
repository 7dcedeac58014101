/*
 * Init step for GlobalStmtWithJumps, assigning it the relation built by GlobalStmtInitRule so that
 * it starts from the statements in GlobalInput.globalStmt.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

internal class GlobalStmtInit(private val analysis: PreludeAnalysis) : (StatementBlockBuilder) -> Unit {
    override operator fun invoke(builder: StatementBlockBuilder) {
        with(builder) {
            assign(analysis.GlobalStmtWithJumps, GlobalStmtInitRule)
        }
    }
}
