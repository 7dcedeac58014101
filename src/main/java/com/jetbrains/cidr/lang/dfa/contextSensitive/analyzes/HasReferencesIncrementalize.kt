/*
 * Registers how hasReferences is computed step by step: HasReferencesInit gives the starting
 * assignment from the analysis, and the stateless HasReferencesLoop object gives the loop step.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.IncrementalizeBuilder

internal class HasReferencesIncrementalize(private val analysis: PreludeAnalysis) : (IncrementalizeBuilder) -> Unit {
    override operator fun invoke(builder: IncrementalizeBuilder) {
        builder.init(HasReferencesInit(analysis))
        builder.loop(HasReferencesLoop)
    }
}
