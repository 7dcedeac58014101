/*
 * Defines one loop pass over analysis.ValueUsed, made of one assign step followed by two unite
 * steps.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

internal class LoopBody(
        private val analysis : MayPointsToAnalysis) : Function1<
        @ParameterName(name = "block") StatementBlockBuilder, Unit
        > {
    override operator fun invoke(block: StatementBlockBuilder) {
        // The assign comes first, so the two unions that follow add to its result instead of being
        // overwritten by it.
        block.assign(analysis.ValueUsed, AssignValueUsed(analysis = analysis))
        block.unite(analysis.ValueUsed, UniteValueUsedOnExit(analysis = analysis))
        block.unite(analysis.ValueUsed, UniteValueUsedOnStart(analysis = analysis))
    }
}
