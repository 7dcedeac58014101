/*
 * Collects seven existing relations into one list so that callers can handle them together.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.input

import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation

public object ScriptGeneratedBaseRelations {
    /**
     * Only privateFunction comes from InputRelationsGlobal, and the list keeps the order of the
     * listOf arguments.
     */
    public val relations: List<RmlRelation> = listOf(InputRelations.uncontrolledVarStmt, InputRelations.uncontrolledFieldStmt, InputRelations.unsafeVariable, InputRelations.varInvalidationStmt, InputRelations.callExpression, InputRelationsGlobal.privateFunction, InputRelations.unknownCall)
}
