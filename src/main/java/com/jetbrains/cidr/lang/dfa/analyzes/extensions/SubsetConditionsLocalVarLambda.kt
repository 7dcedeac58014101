/*
 * For a fixed v, holds for a T value when GlobalInput.localVar relates v to t and
 * GlobalInputGlobal.unsignedIntType contains t; the caller binds t with exist, so v only needs one
 * such t.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class SubsetConditionsLocalVarLambda(val builder: ExpressionBuilder,
                                              val v: V) : (T) -> RmlRelationExpression {

  override fun invoke(t: T): RmlRelationExpression {
    return with(builder) {
      GlobalInput.localVar(v, t) * GlobalInputGlobal.unsignedIntType(t)
    }
  }
}
