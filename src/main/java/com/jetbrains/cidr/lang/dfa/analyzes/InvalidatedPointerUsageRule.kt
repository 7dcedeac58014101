/*
 * Finds a read through a variable whose referent was invalidated on the preceding edge. o reads v
 * at s2, v holds at s2 a local reference flagged const(true) to v2, and s1 jumps to s2.
 * OwnerInvalidated must hold at s1 for v2, with any middle column. invalidatedPointerUsage
 * quantifies s1, s2 and v2 away.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput

internal class InvalidatedPointerUsageRule(
    private val builder: ExpressionBuilder,
    private val v: V,
    private val o: O,
    private val analysis: EscapeAnalysis
) : (S, S, V) -> RmlRelationExpression {
    override operator fun invoke(s1: S, s2: S, v2: V): RmlRelationExpression = with(builder) {
        ((GlobalInput.read(s2, v, o) * analysis.LocalReferenceHolder(
            s2,
            v,
            v2,
            const(true)
        )) * jump(s1, s2)) * analysis.OwnerInvalidated(s1, some, v2)
    }
}
