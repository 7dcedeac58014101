/*
 * Registers three relations on a declaration builder by applying unary plus to each.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

// Relations declared for the second analysis pass.
internal object ForSecondPassRelations : (DeclarationBuilder) -> Unit {
    /**
     * Only the builder passed here receives these declarations.
     */
    override fun invoke(builder: DeclarationBuilder) {
        with(builder) {
            pointerDereferenceExpr.unaryPlus()
            memoryLeakSource.unaryPlus()
            memoryLeakSink.unaryPlus()
        }
    }
}
