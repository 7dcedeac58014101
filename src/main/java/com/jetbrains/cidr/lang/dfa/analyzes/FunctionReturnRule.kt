/*
 * Holds for (m, t) when m is the current function, t is its return type, and t is a pointer or
 * reference type. EscapedConstant wraps this in exist, so a returned constant counts only inside
 * such a function.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class FunctionReturnRule(
    private val builder: ExpressionBuilder,
    private val analysis: EscapeAnalysis
) : (M, T) -> RmlRelationExpression {
    override operator fun invoke(m: M, t: T): RmlRelationExpression = with(builder) {
        ((InputRelations.curFunction(m) * GlobalInputGlobal.functionReturnType(m, t)) * analysis.ReferencableType(t))
    }
}
