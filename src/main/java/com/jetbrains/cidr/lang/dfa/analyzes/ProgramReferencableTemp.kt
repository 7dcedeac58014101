/*
 * Builds a term over type t for the fixed variable v: globalVarTypeCpp(v, t) is joined with the
 * ReferencableType relation of the given EscapeAnalysis. ProgramVariableExists passes it to exist
 * as one alternative of its last factor.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class ProgramReferencableTemp(
        private val unite: ExpressionBuilder,
        private val v: V,
        private val escapeAnalysis: EscapeAnalysis
) : (T) -> RmlRelationExpression {

    override fun invoke(t: T): RmlRelationExpression = with(unite) {
        GlobalInputGlobal.globalVarTypeCpp(v, t) * escapeAnalysis.ReferencableType(t)
    }
}
