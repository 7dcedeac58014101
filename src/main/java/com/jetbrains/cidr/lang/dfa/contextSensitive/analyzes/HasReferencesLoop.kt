/*
 * Loop step for hasReferences, assigning it HasReferencesLoopRule; it holds no state, so one
 * shared object serves every build.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder

internal object HasReferencesLoop : (StatementBlockBuilder) -> Unit {
    override operator fun invoke(builder: StatementBlockBuilder) {
        with(builder) {
            assign(hasReferences, HasReferencesLoopRule)
        }
    }
}
