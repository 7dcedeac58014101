/*
 * Matches an array allocation whose length is a variable. The constant alloc must be
 * heap-insensitive, statement s must allocate an array at alloc with length variable v, and v may
 * point to size. some stands in the position where other callers pass k.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class ArrayIndexOutOfBoundsProgram2Lambda4Inner2(private val assign: ExpressionBuilder, private val alloc: C, private val size: C) : Function2<S, V, RmlRelationExpression> {
  override fun invoke(s: S, v: V): RmlRelationExpression {
    with(assign) {
      // The three factors are multiplied, so a variable v that never points to size removes the
      // allocation from the result.
      return heapInsensitiveConstant(alloc) * GlobalInput.newArrayVarLengthExpr(s, alloc, v) * incomingPTAll(s,
                                                                                                             some,
                                                                                                             v,
                                                                                                             size)
    }
  }
}
