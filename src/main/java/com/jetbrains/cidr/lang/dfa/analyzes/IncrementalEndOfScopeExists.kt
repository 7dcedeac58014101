/*
 * Wraps the expression built by IncrementalEndOfScopeLocal, from this builder, the escapeAnalysis,
 * v and s2, in exist. The parameters of that function are therefore quantified away, leaving a
 * relation over s2 and v only.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

class IncrementalEndOfScopeExists(private val escapeAnalysis: EscapeAnalysis) : (ExpressionBuilder, S, V) -> RmlRelationExpression {

    override fun invoke(builder: ExpressionBuilder, s2 : S, v : V): RmlRelationExpression = with (builder) {
        exist(IncrementalEndOfScopeLocal(this, escapeAnalysis, v, s2))
    }
}
