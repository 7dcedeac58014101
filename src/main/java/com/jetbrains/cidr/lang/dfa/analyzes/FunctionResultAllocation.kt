/*
 * Relates t to m, k and c when either the function result or a modified global of type t involves
 * c, and t is a pointer or record type. AllocationMemoryStep quantifies t with exist.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.functionResultPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

internal class FunctionResultAllocation(
  private val builder: ExpressionBuilder,
  private val m: M,
  private val k: K,
  private val c: C
) : Function1<T, RmlRelationExpression> {
  override fun invoke(t: T): RmlRelationExpression = with(builder) {
    // Chaining groups this as (result term plus global term) times the type filter. The
    // pointer-or-record check on t therefore applies to both branches.
    functionResultPT(m, k, c)
      .times(GlobalInputGlobal.functionReturnTypeCpp(m, t))
      .plus(exist(AllocatedGlobalExist(builder, m, k, c, t)))
      .times(
        GlobalInputGlobal.pointerType(t).plus(GlobalInputGlobal.recordType(t, some))
      )
  }
}
