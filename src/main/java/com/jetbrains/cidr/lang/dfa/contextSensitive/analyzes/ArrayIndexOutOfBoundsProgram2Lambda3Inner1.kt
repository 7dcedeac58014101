/*
 * Narrows the variable-index match so that the points-to facts about idx do not already cover the
 * infinity on the side of c.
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

internal class ArrayIndexOutOfBoundsProgram2Lambda3Inner1(private val assign: ExpressionBuilder, private val s: S, private val o: O, private val k: K, private val c: C) : Function1<V, RmlRelationExpression> {
  override fun invoke(idx: V): RmlRelationExpression {
    with(assign) {
      // This is the same base match as Lambda2Inner1, and the sign parts below only narrow it.
      val main = GlobalInput.arrayVarIndexExpr(s, idx, o) * incomingPTAll(s, k, idx, c)
      // c >= 0 while idx may not reach +inf, or c < 0 while idx may not reach -inf
      val part1 = c.greaterEqu(const<C>("0")) * !incomingPTAll(s, k,
                                                                idx, const<C>("+inf"))
      // With c = -3 only this part can hold, and it requires that idx may not reach "-inf".
      val part2 = c.less(const<C>("0")) * !incomingPTAll(s, k, idx, const<C>("-inf"))
      // The two sign cases cannot both hold, so the sum picks exactly the one for the sign of c.
      return main * (part1 + part2)
    }
  }
}
