/*
 * Builds a substitution rule for mCur in three parts. It requires mCur in
 * InputRelations.curFunction and a functionInputPTSubstituted tuple over mCur, mNext, k, n, c2 and
 * b. It then drops the cases where some p satisfies ExistsNextNodeCondition.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.functionInputPTSubstituted
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal object FunctionInputSubstitution : (ExpressionBuilder, M, M, K, N, C, B) -> RmlRelationExpression {
	override fun invoke(assign: ExpressionBuilder, mCur: M, mNext: M, k: K, n: N, c2: C, b: B): RmlRelationExpression {
		return with(assign) {
			InputRelations.curFunction(mCur) *
			functionInputPTSubstituted(mCur, mNext, k, n, c2, b) *
			!exist(ExistsNextNodeCondition(assign, mNext, n, c2))
		}
	}
}
