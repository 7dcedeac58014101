/*
 * Matches a call o that makes v point to c. At s with context k, o calls m, and callContext links
 * k to k2. modifiedGlobalsPT says m under k2 sets v to placeholder ph, and substitutePlaceholders
 * turns ph into c at this call. UniteOutgoingPointerRule quantifies m, k2 and ph away and uses
 * this only for c outside LocalRefToTempObj.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.callContext
import com.intellij.rml.dfa.analyzes.extensions.modifiedGlobalsPT
import com.intellij.rml.dfa.analyzes.extensions.substitutePlaceholders
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class UniteCallRule(
    private val builder: ExpressionBuilder,
    private val s: S,
    private val o: O,
    private val k: K,
    private val v: V,
    private val c: C
) : (M, K, C) -> RmlRelationExpression {
    override operator fun invoke(m: M, k2: K, ph: C): RmlRelationExpression = with(builder) {
        (InputRelations.callExpression(s, m, o) * callContext(s, k, k2) * modifiedGlobalsPT(m, k2, v, ph)
                * substitutePlaceholders(s, m, k, ph, c))
    }
}
