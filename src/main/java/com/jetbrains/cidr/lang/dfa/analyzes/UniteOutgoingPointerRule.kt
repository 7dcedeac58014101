/*
 * Expresses the pointer-variable route of EscapedConstant. At (s, k), v points to c, and an
 * unknownConst target is tolerated only when c is in LocalRefToTempObj. o must either write v, or
 * be a call matched by UniteCallRule, the latter only for c outside LocalRefToTempObj. v must be
 * either a global of pointer or reference type, or a parameter of the current function that is
 * also a local of non-record reference type.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.analyzes.outgoingPT
import com.intellij.rml.dfa.rml.unknownConst
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput

internal class UniteOutgoingPointerRule(
    private val builder: ExpressionBuilder,
    private val s: S,
    private val k: K,
    private val c: C,
    private val analysis: EscapeAnalysis,
    private val o: O
) : (V) -> RmlRelationExpression {
    override operator fun invoke(v: V): RmlRelationExpression = with(builder) {
        (((outgoingPT(s, k, v, c) * (analysis.LocalRefToTempObj(c) + !outgoingPT(s, k, v, unknownConst))) *
                (GlobalInput.write(s, v, o, some)
                        + exist(UniteCallRule(this, s, o, k, v, c)) * !analysis.LocalRefToTempObj(c)))
                * (exist(UniteReferencableTypeRule(this, v, analysis))
                + exist(UniteCurFunctionRule(this, v)) * exist(UniteLocalVarRule(this, v))))
    }
}
