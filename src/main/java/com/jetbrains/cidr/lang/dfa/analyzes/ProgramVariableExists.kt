/*
 * Builds the main escape condition for a variable v at statement s in context k as a product of
 * four factors, with s, k, c, o and the EscapeAnalysis fixed by the constructor. Its extra
 * variables come from ProgramCallSiteExists, ProgramReferencableTemp and ProgramLocalNonRecord,
 * each nested in exist, so they stay local to their own factor.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.analyzes.outgoingPT
import com.intellij.rml.dfa.rml.unknownConst
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ProgramVariableExists(
        private val unite: ExpressionBuilder,
        private val s: S,
        private val k: K,
        private val c: C,
        private val escapeAnalysis: EscapeAnalysis,
        private val o: O
): (V) -> RmlRelationExpression {

    /**
     * The factors, in order: outgoingPT(s, k, v, c) holds; c is a LocalRefToTempObj or v has no
     * outgoingPT to unknownConst; write(s, v, o) holds or a call site exists while c is not a
     * LocalRefToTempObj; v has a referencable temp type, or v is a parameter with a local
     * non-record type. When c is a LocalRefToTempObj, the call branch of the third factor fails,
     * so only the write branch can hold.
     */
    override fun invoke(v: V): RmlRelationExpression = with(unite) {
        outgoingPT(s, k, v, c) *
                ((escapeAnalysis.LocalRefToTempObj(c)) + (not(outgoingPT(s, k, v, unknownConst)))) *
                ((InputRelations.write(s, v, o)) + ((exist(ProgramCallSiteExists(unite, s, o, k, v, c))) * (not(escapeAnalysis.LocalRefToTempObj(c))))) *
                ((exist(ProgramReferencableTemp(unite, v, escapeAnalysis))) + ((InputRelations.parameter(some, v)) * (exist(ProgramLocalNonRecord(unite, v)))))
    }
}
