/*
 * Builds the call-site term used by ProgramVariableExists: callExpression, callContext,
 * modifiedGlobalsPT and substitutePlaceholders are joined with the builder's * operator. The
 * constructor fixes s, o, k, v and c, and invoke takes m, k2 and ph, so an instance can be handed
 * to exist with only those three left open.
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

internal class ProgramCallSiteExists(
        private val unite: ExpressionBuilder,
        private val s: S,
        private val o: O,
        private val k: K,
        private val v: V,
        private val c: C
): (M, K, C) -> RmlRelationExpression {

    /**
     * The shared names tie the factors together: m appears in three of them, k2 links callContext
     * to modifiedGlobalsPT, and ph links modifiedGlobalsPT to substitutePlaceholders.
     */
    override fun invoke(m: M, k2: K, ph: C): RmlRelationExpression = with(unite) {
        InputRelations.callExpression(s, m, o) *
                callContext(s, k, k2) *
                modifiedGlobalsPT(m, k2, v, ph) *
                substitutePlaceholders(s, m, k, ph, c)
    }
}
