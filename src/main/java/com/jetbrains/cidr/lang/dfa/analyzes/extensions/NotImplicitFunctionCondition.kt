/*
 * Yields, for a given m, the condition that m is in InputRelations.curFunction and is not in
 * GlobalInputGlobal.implicitFunction. NotInitializedFieldRule wraps instances of this class in
 * exist.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class NotImplicitFunctionCondition(private val assign: ExpressionBuilder) : (M) -> RmlRelationExpression {
	override fun invoke(m: M): RmlRelationExpression {
		return with(assign) {
			InputRelations.curFunction(m) *
				!GlobalInputGlobal.implicitFunction(m)
		}
	}
}
