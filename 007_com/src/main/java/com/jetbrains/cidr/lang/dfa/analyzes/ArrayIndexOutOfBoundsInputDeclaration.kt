/*
 * The object is itself a function of DeclarationBuilder, so it can be passed wherever a
 * declaration block is expected. Invoking it adds nine relations: arrayIndexExpr and arrayLength
 * from this package's extensions, and the other seven from the shared analyses and input packages.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.applicableContext
import com.intellij.rml.dfa.analyzes.binaryExpansion
import com.intellij.rml.dfa.analyzes.comparisonBool
import com.intellij.rml.dfa.analyzes.extensions.dependentCondition1
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.substitutePlaceholders2
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.arrayIndexExpr
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.arrayLength

// Declares the input relations used by the array index analysis.
internal object ArrayIndexOutOfBoundsInputDeclaration : (DeclarationBuilder) -> Unit {
    override fun invoke(builder: DeclarationBuilder) {
        // Inside with(builder), each unary plus resolves to the builder's operator, so every
        // listed relation is added in turn to the same builder.
        with(builder) {
            +arrayIndexExpr
            +arrayLength
            +InputRelations.curFunction
            +applicableContext
            +substitutePlaceholders2
            +InputRelationsPredefined.placeholderValue
            +comparisonBool
            +binaryExpansion
            +dependentCondition1
        }
    }
}
