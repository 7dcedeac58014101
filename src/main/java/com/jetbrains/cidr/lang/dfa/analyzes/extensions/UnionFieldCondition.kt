/*
 * Yields, for a given r, the condition that InputRelationsGlobal.field relates f to r and that
 * GlobalInputGlobal.union holds for r. NotInitializedFieldRule negates its exist, so fields tied
 * to such an r are excluded.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.analyzes.input.R
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class UnionFieldCondition(private val assign: ExpressionBuilder, private val f: F) : (R) -> RmlRelationExpression {
	override fun invoke(r: R): RmlRelationExpression {
		return with(assign) { InputRelationsGlobal.field(f, r) * GlobalInputGlobal.union(r) }
	}
}
