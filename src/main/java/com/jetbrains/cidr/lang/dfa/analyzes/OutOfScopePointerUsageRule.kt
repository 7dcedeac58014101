/*
 * Finds a read of v by o at s where v holds a local reference to v2 with any flag and v2 is
 * OutOfScope at that same s. The invalidated case, by contrast, checks the predecessor s1.
 * outOfScopePointerUsage quantifies s and v2 away.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput

internal class OutOfScopePointerUsageRule(
    private val builder: ExpressionBuilder,
    private val v: V,
    private val o: O,
    private val analysis: EscapeAnalysis
) : (S, V) -> RmlRelationExpression {
    override operator fun invoke(s: S, v2: V): RmlRelationExpression = with(builder) {
        ((GlobalInput.read(s, v, o) * analysis.LocalReferenceHolder(s, v, v2, some)) * analysis.OutOfScope(s, v2))
    }
}
