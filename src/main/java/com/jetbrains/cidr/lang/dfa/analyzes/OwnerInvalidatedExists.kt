/*
 * Wraps the expression built by OwnerInvalidatedLocalExists, from this builder, the
 * escapeAnalysis, v1, v2 and s2, in exist. This quantifies away the parameters of that function
 * and leaves a relation over s2, v1 and v2.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

class OwnerInvalidatedExists(private val escapeAnalysis: EscapeAnalysis) : (ExpressionBuilder, S, V, V) -> RmlRelationExpression {
    override fun invoke(builder: ExpressionBuilder, s2: S, v1: V, v2: V): RmlRelationExpression = with (builder) {
        exist(OwnerInvalidatedLocalExists(this, escapeAnalysis, v1, v2, s2))
    }
}
