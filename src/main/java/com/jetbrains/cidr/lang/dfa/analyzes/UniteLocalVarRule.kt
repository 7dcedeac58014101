/*
 * Holds for t when v is a local variable of type t, t is a reference type, and t has no recordType
 * entry under any second column. The surrounding exist makes one such type enough for v.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class UniteLocalVarRule(
    private val builder: ExpressionBuilder,
    private val v: V
) : (T) -> RmlRelationExpression {
    override operator fun invoke(t: T): RmlRelationExpression = with(builder) {
        ((GlobalInput.localVar(v, t) * GlobalInputGlobal.referenceType(t) * !GlobalInputGlobal.recordType(t, some)))
    }
}
