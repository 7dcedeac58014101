/*
 * Supplies the recursive step of LocalReferenceContainer: (s, k, c1, c2) holds when some c3
 * satisfies ContainerLookupRule. That is, c1 reaches, through one heap edge at (s, k), a c3
 * already known to contain c2.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ContainerRule(
    private val analysis: EscapeAnalysis
) : (ExpressionBuilder, S, K, C, C) -> RmlRelationExpression {
    override operator fun invoke(builder: ExpressionBuilder, s: S, k: K, c1: C, c2: C): RmlRelationExpression = with(builder) {
        exist(ContainerLookupRule(this, s, k, c1, analysis, c2))
    }
}
