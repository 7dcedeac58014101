/*
 * Builds a rule expression from constantParameter over v and c. The result is kept only where no T
 * exists for which ReferenceTempCondition holds on the same v.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.constantParameter
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal object ConstantParameterRule : (ExpressionBuilder, V, C) -> RmlRelationExpression {
	override fun invoke(assign: ExpressionBuilder, v: V, c: C): RmlRelationExpression {
		return with(assign) { constantParameter(v, c) * !exist(ReferenceTempCondition(assign, v)) }
	}
}
