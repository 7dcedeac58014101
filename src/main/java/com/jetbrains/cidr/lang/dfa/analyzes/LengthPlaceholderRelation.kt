/*
 * Builds a relation like the index placeholder one, but from arrayLength: some applicable context
 * in the current function yields a pair c1, c2 that maps onto allocation and result after
 * placeholder substitution.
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

// relates an array length, with placeholders substituted, to the given allocation and result
class LengthPlaceholderRelation(private val analysis: ArrayIndexOutOfBoundsAnalysis): (ExpressionBuilder, C, C, M) -> RmlRelationExpression {

  /**
   * mPrev goes only to the integer substitution of c2, in the same way the index relation passes
   * it for its index.
   */
  override operator fun invoke(
    assign: ExpressionBuilder,
    allocation: C, 
    result: C, 
    mPrev: M
  ): RmlRelationExpression {
    return with(assign) {
      // Unlike the index relation, arrayLength is matched on m alone without k; k links only
      // applicableContext and the two substitutions.
      exist { m: M, c1: C, c2: C, k: K ->
        InputRelations.curFunction(m) *
          applicableContext(m, k) *
          arrayLength(m, c1, c2) *
          analysis.SubstituteArrayPlaceholders(k, c1, allocation) *
          analysis.SubstituteIntPlaceholders(k, c2, result, mPrev)
      }
    } 
  }
}
