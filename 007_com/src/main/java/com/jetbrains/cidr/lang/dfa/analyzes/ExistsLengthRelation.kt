/*
 * Builds the existential length test by passing a fresh ExistsLengthBody, holding alloc, length
 * and mPrev, to assign.exist.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ExistsLengthRelation(val outer : ArrayIndexOutOfBoundsAnalysis) : (ExpressionBuilder,
                                                                  C,
                                                                  C,
                                                                  M) -> RmlRelationExpression {
  override
  /**
   * A new body is built on each call, so calls with different alloc or length values never share a
   * body instance.
   */
  fun invoke(assign: ExpressionBuilder, alloc: C, length: C, mPrev: M): RmlRelationExpression =
    assign.exist(ExistsLengthBody(assign, outer, alloc, length, mPrev))
}
