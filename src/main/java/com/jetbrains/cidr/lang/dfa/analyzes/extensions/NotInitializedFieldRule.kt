/*
 * Builds a rule from notInitializedFieldUsage over o, f and mPrev. The rule also requires some m
 * that is current and not implicit. It excludes the cases where some r satisfies
 * UnionFieldCondition for f.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.notInitializedFieldUsage
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal object NotInitializedFieldRule : (ExpressionBuilder, O, F, M) -> RmlRelationExpression {
	override fun invoke(assign: ExpressionBuilder, o: O, f: F, mPrev: M): RmlRelationExpression {
		return with(assign) {
			notInitializedFieldUsage(o, f, mPrev) *
				exist(NotImplicitFunctionCondition(assign)) *
				!exist(UnionFieldCondition(assign, f))
		}
	}
}
