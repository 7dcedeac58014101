/*
 * Registers every relation the escape analysis reads as input by applying unary plus to each one
 * inside a DeclarationBuilder's scope.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.DeclarationBuilder

/**
 * Input relations of the escape analysis.
 * reached, jump and assigned come from the points-to and prelude analyses.
 */
object InputRelations : (DeclarationBuilder) -> Unit {
    /**
     * The object is itself the function value, so it can go wherever a (DeclarationBuilder) ->
     * Unit block is expected. It only adds declarations and returns nothing.
     */
    override operator fun invoke(declarationBuilder: DeclarationBuilder) {
        // Most entries are qualified with GlobalInput. reached, jump and assigned are written
        // without a qualifier or import, so they resolve from this package.
        with(declarationBuilder) {
            +GlobalInput.assignmentFromVar
            +GlobalInput.arrayTypeVariable
            +GlobalInput.referenceTypeVariable
            +GlobalInput.declarator
            +GlobalInput.assignmentFromLocalReference
            +GlobalInput.globalAssignmentFromLocalRef
            +GlobalInput.endOfScope
            +GlobalInput.loopNode
            +GlobalInput.contextInfo
            +GlobalInput.varMutation
            +GlobalInput.read
            +GlobalInput.privateField
            +GlobalInput.globalAssignmentFromVar
            +GlobalInput.returnVarStmt
            +reached
            +jump
            +assigned
            +GlobalInput.complexTypeVariable
        }
    }

}
