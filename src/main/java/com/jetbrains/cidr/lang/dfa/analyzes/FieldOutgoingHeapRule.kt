/*
 * Expresses the heap-field route of EscapedConstant: local reference c escapes through field f of
 * placeholder value c0 at (s, k). c0.f must point to c, and an unknownConst target is tolerated
 * only when c is in LocalRefToTempObj. f must have a pointer or reference type per FieldTypeRule.
 * o must either write f from a variable pointing to c, or be a call matched by FieldCallRule.
 * EscapeAnalysis quantifies c0 and f away.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.outgoingPT
import com.intellij.rml.dfa.analyzes.extensions.outgoingHeapPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.rml.unknownConst
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput

internal class FieldOutgoingHeapRule(
    private val builder: ExpressionBuilder,
    private val s: S,
    private val k: K,
    private val c: C,
    private val analysis: EscapeAnalysis,
    private val o: O
) : (C, F) -> RmlRelationExpression {
    /**
     * The call branch is used only when c is outside LocalRefToTempObj; the fieldWrite branch has
     * no such restriction.
     */
    override operator fun invoke(c0: C, f: F): RmlRelationExpression = with(builder) {
        ((((outgoingHeapPT(s, k, c0, f, c)
                * (analysis.LocalRefToTempObj(c) + !outgoingHeapPT(s, k, c0, f, unknownConst))
                * InputRelationsPredefined.placeholderValue(some, c0)) * exist(FieldTypeRule(this, f, analysis, s)))
                * (exist { v: V -> GlobalInput.fieldWrite(s, v, f, o) * outgoingPT(s, k, v, c) }
                + exist(FieldCallRule(this, s, o, k, f, c0, c)) * !analysis.LocalRefToTempObj(c))))
    }
}
