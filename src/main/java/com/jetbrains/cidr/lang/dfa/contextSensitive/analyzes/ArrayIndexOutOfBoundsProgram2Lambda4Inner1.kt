/*
 * For a candidate allocBase, holds when allocDispatcher links allocBase to alloc with some as its
 * middle argument, and allocBase allocates an array of constant length size.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class ArrayIndexOutOfBoundsProgram2Lambda4Inner1(
    private val assign: ExpressionBuilder,
    private val alloc: C,
    private val size: C
) : Function1<C, RmlRelationExpression> {
  override fun invoke(allocBase: C): RmlRelationExpression {
    with(assign) {
      // alloc and size come from the constructor, so only allocBase varies between calls.
      return GlobalInput.allocDispatcher(allocBase, some, alloc) * GlobalInput.newArrayConstLengthExpr(allocBase, size)
    }
  }
}
