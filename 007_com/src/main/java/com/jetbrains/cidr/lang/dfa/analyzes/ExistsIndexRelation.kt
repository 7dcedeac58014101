/*
 * Builds the existential index test by handing a fresh ExistsIndexBody, made from the caller's
 * arguments, to assign.exist.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ExistsIndexRelation(private val outer: ArrayIndexOutOfBoundsAnalysis) :
  (ExpressionBuilder, C, C, O, B, M) -> RmlRelationExpression {

  /**
   * The same assign is both the receiver of exist and the body's builder, so every term is built
   * with one builder.
   */
  override fun invoke(assign: ExpressionBuilder,
                      alloc: C,
                      index: C,
                      o: O,
                      negative: B,
                      mPrev: M): RmlRelationExpression =
    assign.exist(ExistsIndexBody(assign, o, negative, outer, alloc, index, mPrev))
}
