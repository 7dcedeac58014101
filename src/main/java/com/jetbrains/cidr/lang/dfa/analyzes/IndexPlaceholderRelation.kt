/*
 * Builds a relation over allocation, index and o that holds when some applicable context in the
 * current function has an array index expression whose arguments, after placeholder substitution,
 * map onto allocation and index. The analysis instance passed in supplies both substitution
 * relations.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.applicableContext
import com.intellij.rml.dfa.analyzes.arrayIndexExpr
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// relates an array index expression, with placeholders substituted, to the given allocation and index
class IndexPlaceholderRelation(private val analysis: ArrayIndexOutOfBoundsAnalysis): (ExpressionBuilder, C, C, O, M) -> RmlRelationExpression {

  /**
   * Only the integer substitution sees mPrev; the array substitution depends on k and its two
   * arguments alone.
   */
  override operator fun invoke(
    assign: ExpressionBuilder,
    allocation: C, 
    index: C,
    o: O, 
    mPrev: M
  ): RmlRelationExpression {
    return with(assign) {
      // m, k, allocArg and indexArg are hidden by exist, so callers relate only allocation, index
      // and o; the shared k ties the context check to both substitutions.
      exist { m: M, k: K, allocArg: C, indexArg: C ->
        InputRelations.curFunction(m) *
          applicableContext(m, k) *
          arrayIndexExpr(m, k, allocArg, indexArg, o) *
          analysis.SubstituteArrayPlaceholders(k, allocArg, allocation) *
          analysis.SubstituteIntPlaceholders(k, indexArg, index, mPrev)
      }
    }
  }
}
