/*
 * Init step for hasReferences, assigning it the relation from HasReferencesInitRule, so the
 * starting statement and variable pairs come from the analysis.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

internal class HasReferencesInit(private val analysis: PreludeAnalysis) : (StatementBlockBuilder) -> Unit {
    override operator fun invoke(builder: StatementBlockBuilder) {
        with(builder) {
            assign(hasReferences, HasReferencesInitRule(analysis))
        }
    }
}
