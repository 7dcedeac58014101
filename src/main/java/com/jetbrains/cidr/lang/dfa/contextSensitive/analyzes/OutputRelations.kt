/*
 * Declares the three result relations of the escape analysis, using the same unary-plus
 * DeclarationBuilder pattern as InputRelations.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.DeclarationBuilder

object OutputRelations : (DeclarationBuilder) -> Unit {
    override operator fun invoke(declarationBuilder: DeclarationBuilder) {
        with(declarationBuilder) {
            +invalidatedPointerUsage
            +outOfScopePointerUsage
            +escapedObject
        }
    }
}
