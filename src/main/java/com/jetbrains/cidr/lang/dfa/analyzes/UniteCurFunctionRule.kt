/*
 * Holds when m is the current function and v is one of its parameters, with any middle column.
 * UniteOutgoingPointerRule quantifies m away and requires this together with UniteLocalVarRule.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class UniteCurFunctionRule(
    private val builder: ExpressionBuilder,
    private val v: V
) : (M) -> RmlRelationExpression {
    override operator fun invoke(m: M): RmlRelationExpression = with(builder) {
        ((InputRelations.curFunction(m) * InputRelationsGlobal.parameter(m, some, v)))
    }
}
