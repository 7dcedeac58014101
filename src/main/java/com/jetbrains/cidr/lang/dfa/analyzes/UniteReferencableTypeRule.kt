/*
 * Holds for t when v is a global variable of type t and t is a pointer or reference type.
 * UniteOutgoingPointerRule quantifies t away, making this the global-variable alternative for v.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class UniteReferencableTypeRule(
    private val builder: ExpressionBuilder,
    private val v: V,
    private val analysis: EscapeAnalysis
) : (T) -> RmlRelationExpression {
    override operator fun invoke(t: T): RmlRelationExpression = with(builder) {
        ((GlobalInputGlobal.globalVarType(v, t) * analysis.ReferencableType(t)))
    }
}
