/*
 * Mirrors the index body for array length facts: alloc, length and mPrev are fixed, and the exist
 * call in ExistsLengthRelation supplies m, NPLength, NPOffset and k.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.applicableContext
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.extensions.arrayLength

// Matches an array length fact of the current function with the substituted array and length.
internal class ExistsLengthBody(
  private val thisAssign: ExpressionBuilder,
  private val outer: ArrayIndexOutOfBoundsAnalysis,
  private val alloc: C,
  private val length: C,
  private val mPrev: M
) : (M, C, C, K) -> RmlRelationExpression {

  /**
   * Parameters run M, C, C, K, unlike ExistsIndexBody's M, K, C, C, so the two bodies are not
   * interchangeable; NPLength is tied to alloc and NPOffset to length.
   */
  override fun invoke(m: M, NPLength: C, NPOffset: C, k: K) =
    with(thisAssign) {
      InputRelations.curFunction(m) * applicableContext(k) * arrayLength(m, NPLength, NPOffset) *
      (outer.SubstituteArrayPlaceholders(k, NPLength, alloc)) * (outer.SubstituteIntPlaceholders(k, NPOffset, length, mPrev))
    }
}
