/*
 * Builds one conjunction of four relations for a call. It is a function of the callee m, the
 * context k2 and a placeholder ph, with s, o, k, v and c fixed by the constructor.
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

class EscapedConstantUniteCall(private val uniteBuilder: ExpressionBuilder, private val s: S, private val o: O, private val k: K, private val v: V, private val c: C) : (M, K, C) -> RmlRelationExpression {
    /**
     * The shared variables tie the relations together: s and m link callExpression and
     * substitutePlaceholders, and k2 links callContext to modifiedGlobalsPT. The placeholder ph
     * links modifiedGlobalsPT, with v, to substitutePlaceholders, which maps it to c under s, m
     * and k.
     */
    override fun invoke(m: M, k2: K, ph: C): RmlRelationExpression = with (uniteBuilder) {
        InputRelations.callExpression(s, m, o) *
                callContext(s, k, k2) *
                modifiedGlobalsPT(m, k2, v, ph) *
                substitutePlaceholders(s, m, k, ph, c)
    }
}
