/*
 * Produces, for a given p, a condition with three parts: dependentParameter links mNext, p and n;
 * GlobalInputGlobal.thisParameter holds for mNext and p; and c2 equals the constant "0" of type C.
 * FunctionInputSubstitution hands instances of this class to exist, which supplies p.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.dependentParameter
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class ExistsNextNodeCondition(private val assign: ExpressionBuilder,
										private val mNext: M,
										private val n: N,
										private val c2: C) : (N) -> RmlRelationExpression {
	override fun invoke(p: N): RmlRelationExpression {
		return with(assign) {
			dependentParameter(mNext, p, n) *
				GlobalInputGlobal.thisParameter(mNext, p) *
				(c2 equals const<C>("0"))
		}
	}
}
