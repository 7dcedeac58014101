/*
 * Expresses the condition that the current function's return type can hold a reference.
 * EscapedConstantAssign wraps this condition in exist.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

/**
 * Holds when the current function returns a type that can hold a reference.
 */
internal class FunctionReturnTypeExists(
  val builder: ExpressionBuilder,
  val escapeAnalysis: EscapeAnalysis
) : Function2<M, T, RmlRelationExpression> {
  override fun invoke(m: M, t: T): RmlRelationExpression {
    return with(builder) {
      InputRelations.run {
        // The product acts as a conjunction. A pair (m, t) survives only if m is the current
        // function, t is its C++ return type and t is in ReferencableType.
        curFunction(m) * GlobalInputGlobal.functionReturnTypeCpp(m, t) * escapeAnalysis.ReferencableType(t)
      }
    }
  }
}
