/*
 * Gives a second way a field f can get type t at statement s. f must be the predefined contents
 * field, some v must be stored into f at s, and receiverContentsType must give t for that v at s.
 * FieldTypeRule quantifies v away and unions this with fieldType.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.analyzes.store
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined

internal class FieldContentsRule(
    private val builder: ExpressionBuilder,
    private val f: F,
    private val s: S,
    private val t: T
) : (V) -> RmlRelationExpression {
    override operator fun invoke(v: V): RmlRelationExpression = with(builder) {
        ((GlobalInputPredefined.contentsField(f) * store(s, v, f)) * GlobalInput.receiverContentsType(s, v, t))
    }
}
