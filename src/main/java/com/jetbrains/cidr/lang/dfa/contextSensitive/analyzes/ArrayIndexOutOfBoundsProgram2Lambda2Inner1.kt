/*
 * For one candidate index variable idx, holds when idx is the array index in statement s on o and
 * idx may point to c under k.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * The fields keep the bindings of the outer quantifier, and assign supplies incomingPTAll through
 * with.
 */
internal class ArrayIndexOutOfBoundsProgram2Lambda2Inner1(private val assign: ExpressionBuilder, private val s: S, private val o: O, private val k: K, private val c: C) : Function1<V, RmlRelationExpression> {
  override fun invoke(idx: V): RmlRelationExpression {
    with(assign) {
      // The product is an "and": an index variable that never receives c, or that is not used as
      // an index here, yields no match.
      return GlobalInput.arrayVarIndexExpr(s, idx, o) * incomingPTAll(s, k, idx, c)
    }
  }
}
