package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

/**
 * The existential part of CppInputAnalysisProgramAssign: the call o at s names the declaration m,
 * and m is m1 itself or one of its redeclarations, so the call is a call of m1.
 */
internal class CppInputAnalysisProgramAssignExist(
    private val assign: ExpressionBuilder,
    private val s: S,
    private val o: O,
    private val m1: M
) : (M) -> RmlRelationExpression {
    override fun invoke(m: M): RmlRelationExpression = with(assign) {
        GlobalInput.callExpressionRaw(s, m, o) * ((m equals m1) + GlobalInputGlobal.functionRedeclaration(m, m1))
    }
}
