/*
 * Top-level term over s, k, o and c: it wraps ProgramVariableExists in exist, which leaves the
 * variable v open. The builder comes in through invoke, while only the EscapeAnalysis instance is
 * fixed at construction.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ProgramUniteFunction(
    private val escapeAnalysis: EscapeAnalysis
): (ExpressionBuilder, S, K, O, C) -> RmlRelationExpression {

    override fun invoke(
        unite: ExpressionBuilder,
        s: S,
        k: K,
        o: O,
        c: C
    ): RmlRelationExpression =
        with(unite) { exist(ProgramVariableExists(unite, s, k, c, escapeAnalysis, o)) }
}
