/*
 * Emits a statement into the given block that assigns false to the analysis's GlobalMode.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

class ResetGlobalMode(val analysis: MayPointsToAnalysis) : (StatementBlockBuilder) -> Unit {
    override fun invoke(builder: StatementBlockBuilder) {
        with(builder) {
            analysis.GlobalMode assign false
        }
    }
}
