/*
 * Matches escape of c through field f changed by a call. At s with context k, o is a call to m,
 * and callContext links k to k2. modifiedHeapPT(m, k2, ph1, f, ph2) holds, and
 * substitutePlaceholders maps ph1 to c0 and ph2 to c at this call. FieldOutgoingHeapRule
 * quantifies m, k2, ph1 and ph2 away.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.callContext
import com.intellij.rml.dfa.analyzes.extensions.modifiedHeapPT
import com.intellij.rml.dfa.analyzes.extensions.substitutePlaceholders
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class FieldCallRule(
    private val builder: ExpressionBuilder,
    private val s: S,
    private val o: O,
    private val k: K,
    private val f: F,
    private val c0: C,
    private val c: C
) : (M, K, C, C) -> RmlRelationExpression {
    /**
     * Both substitutions use the caller-side s, m and k. ph1 is pinned to the fixed c0 and ph2 to
     * the fixed c, so only modifications linking exactly these two values match.
     */
    override operator fun invoke(m: M, k2: K, ph1: C, ph2: C): RmlRelationExpression = with(builder) {
        (InputRelations.callExpression(s, m, o) * callContext(s, k, k2) * modifiedHeapPT(m, k2, ph1, f, ph2)
                * substitutePlaceholders(s, m, k, ph1, c0)) * substitutePlaceholders(s, m, k, ph2, c)
    }
}
