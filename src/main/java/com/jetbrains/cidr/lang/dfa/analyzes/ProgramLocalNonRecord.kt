/*
 * Builds a term over type t for the fixed variable v: localVar(v, t) and referenceType(t) must
 * hold, and recordType(t, some) must not. ProgramVariableExists passes it to exist, with t as the
 * open parameter.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class ProgramLocalNonRecord(
        private val unite: ExpressionBuilder,
        private val v: V,
) : (T) -> RmlRelationExpression {

    override fun invoke(t: T): RmlRelationExpression = with(unite) {
        GlobalInput.localVar(v, t) *
                GlobalInputGlobal.referenceType(t) *
                not(GlobalInputGlobal.recordType(t, some))
    }
}
