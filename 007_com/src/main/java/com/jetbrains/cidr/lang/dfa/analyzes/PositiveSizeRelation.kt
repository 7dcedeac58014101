package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// Holds for a known integer array length of the allocation that is greater than zero.
internal class PositiveSizeRelation(
  private val thisAssign: ExpressionBuilder,
  private val outer: ArrayIndexOutOfBoundsAnalysis,
  private val alloc: C,
  private val mPrev: M
) : (C) -> RmlRelationExpression {

  override fun invoke(size: C): RmlRelationExpression =
    with(thisAssign) {
      // Requiring AllIntegerConstants limits size to integer constants before comparing, and a
      // length of zero fails greater.
      outer.ArrayLengthsSubstituted(alloc, size, mPrev) * outer.AllIntegerConstants(size) * (size greater const<C>("0"))
    }
}
