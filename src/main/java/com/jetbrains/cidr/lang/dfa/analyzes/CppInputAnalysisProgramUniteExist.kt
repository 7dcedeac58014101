package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

/**
 * The existential part of CppInputAnalysisProgramUnite: the call o at s names a declaration m
 * that neither itself nor through a redeclaration is one of the analysed functions, so what the
 * call does is unknown.
 */
internal class CppInputAnalysisProgramUniteExist(
    private val unite: ExpressionBuilder,
    private val s: S,
    private val o: O
) : (M) -> RmlRelationExpression {
    override fun invoke(m: M): RmlRelationExpression = with(unite) {
        GlobalInput.callExpressionRaw(s, m, o) * !InputRelations.curFunction(m) *
            !exist { m2: M -> GlobalInputGlobal.functionRedeclaration(m, m2) * InputRelations.curFunction(m2) }
    }
}
