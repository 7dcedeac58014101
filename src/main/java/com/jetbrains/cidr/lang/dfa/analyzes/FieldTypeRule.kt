/*
 * Accepts a type t for field f at s when t is in ReferencableType. t may come from fieldType, with
 * any middle column, or from FieldContentsRule for f at s. FieldOutgoingHeapRule quantifies t
 * away, so any one matching type suffices.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class FieldTypeRule(
    private val builder: ExpressionBuilder,
    private val f: F,
    private val analysis: EscapeAnalysis,
    private val s: S
) : (T) -> RmlRelationExpression {
    override operator fun invoke(t: T): RmlRelationExpression = with(builder) {
        ((GlobalInputGlobal.fieldType(f, some, t) + exist(FieldContentsRule(this, f, s, t))) * analysis.ReferencableType(t))
    }
}
