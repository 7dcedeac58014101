/*
 * Defines the relation (s, v1, v2) for when, at statement s, v2 is mutated and v2 holds the local
 * reference v1. Both relations have their B argument fixed to true, so rows flagged false match
 * neither.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput

class OwnerInvalidatedAssign(private val escapeAnalysis: EscapeAnalysis) : (ExpressionBuilder, S, V, V) -> RmlRelationExpression {
    override fun invoke(builder: ExpressionBuilder, s: S, v1: V, v2: V): RmlRelationExpression = with (builder) {
        GlobalInput.varMutation(s, v2, const<B>(true)) * escapeAnalysis.LocalReferenceHolder(s, v1, v2, const<B>(true))
    }
}
