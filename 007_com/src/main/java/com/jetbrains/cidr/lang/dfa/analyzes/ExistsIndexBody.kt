/*
 * Builds the body of an existential check for one array index access. ExistsIndexRelation creates
 * an instance per call and hands it to exist, which supplies m, k, NPLength and NPOffset, while
 * the builder, array, index, o, negative and mPrev stay fixed from construction.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.applicableContext
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.arrayIndexExpr

// Matches an array index expression of the current function with the substituted array and index.
internal class ExistsIndexBody(
  private val thisAssign: ExpressionBuilder,
  private val o: O,
  private val negative: B,
  private val outer: ArrayIndexOutOfBoundsAnalysis,
  private val alloc: C,
  private val index: C,
  private val mPrev: M
) : (M, K, C, C) -> RmlRelationExpression {

  /**
   * One k runs through every factor, so the context, the index expression and both substitutions
   * must agree on it; NPLength is tied to alloc, and NPOffset is tied to index through mPrev.
   */
  override fun invoke(m: M, k: K, NPLength: C, NPOffset: C): RmlRelationExpression =
    with(thisAssign) {
      InputRelations.curFunction(m) *
      applicableContext(k) *
      arrayIndexExpr(m, k, NPLength, NPOffset, o, negative) *
      (outer.SubstituteArrayPlaceholders(k, NPLength, alloc)) *
      (outer.SubstituteIntPlaceholders(k, NPOffset, index, mPrev))
    }
}
