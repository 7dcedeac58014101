/*
 * Yields, for a given t, the condition that GlobalInput.localVar relates v to t and that
 * GlobalInputGlobal.referenceType holds for t. ConstantParameterRule negates its exist, so
 * constant parameters matching this condition are dropped.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class ReferenceTempCondition(private val assign: ExpressionBuilder, private val v: V) : (T) -> RmlRelationExpression {
  override fun invoke(t: T): RmlRelationExpression {
    return with(assign) { GlobalInput.localVar(v, t) * GlobalInputGlobal.referenceType(t) }
  }
}
