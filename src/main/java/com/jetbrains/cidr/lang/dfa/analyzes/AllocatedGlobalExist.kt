/*
 * Selects the variables v that modifiedGlobalsPT links to m, k and c and whose globalVarTypeCpp
 * type is the fixed t. FunctionResultAllocation wraps it in exist as the alternative to a function
 * result.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.modifiedGlobalsPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class AllocatedGlobalExist(
  private val builder: ExpressionBuilder,
  private val m: M,
  private val k: K,
  private val c: C,
  private val t: T
) : Function1<V, RmlRelationExpression> {
  // A global modified by the call whose declared type is t.
  override fun invoke(v: V): RmlRelationExpression = with(builder) {
    // Both factors share v. A global whose declared type differs from t therefore drops out even
    // if the call modifies it.
    modifiedGlobalsPT(m, k, v, c).times(GlobalInputGlobal.globalVarTypeCpp(v, t))
  }
}
