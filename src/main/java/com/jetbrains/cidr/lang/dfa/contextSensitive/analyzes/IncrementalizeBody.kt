/*
 * Sets up an incremental computation of analysis.ValueUsed, with InitValueUsed giving the starting
 * relation and LoopBody the repeated update.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.IncrementalizeBuilder

internal class IncrementalizeBody(
        private val analysis : MayPointsToAnalysis) : Function1<
        @ParameterName(name = "builder") IncrementalizeBuilder, Unit
        > {
    override operator fun invoke(builder: IncrementalizeBuilder) {
        builder.init(InitValueUsed(analysis = analysis))
        // Both steps get the same analysis, so they work on one ValueUsed relation.
        builder.loop(LoopBody(analysis = analysis))
    }
}
