/*
 * Requires the substituted index expression to exist and then, according to the index's sign,
 * forbids the same array and o from having an index expression at the matching infinite bound.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// A non-negative index must not reach the "+inf" bound, a negative one must not reach "-inf".
internal class IndexBoundsRelation(private val outer: ArrayIndexOutOfBoundsAnalysis) : (ExpressionBuilder,
                                                                                       C,
                                                                                       C,
                                                                                       O,
                                                                                       B,
                                                                                       M) -> RmlRelationExpression {
  /**
   * Kotlin binds * tighter than +, and the outer parentheses apply the first factor to both sign
   * branches. Example: index 5 passes greaterEqu 0, so the result needs no "+inf" expression for
   * alloc; index -2 takes the other branch and checks "-inf"; 0 counts as non-negative. In both
   * negated terms, some takes the places of negative and mPrev.
   */
  override fun invoke(assign: ExpressionBuilder,
                      alloc: C,
                      index: C,
                      o: O,
                      negative: B,
                      mPrev: M): RmlRelationExpression =
    with(assign) {
      (outer.ArrayIndexExprSubstituted(alloc, index, o, negative, mPrev)) *
      ((index greaterEqu const<C>("0")) * !outer.ArrayIndexExprSubstituted(alloc, const<C>("+inf"), o, some,
                                                                          some)
       +
       ((index less const<C>("0")) * !outer.ArrayIndexExprSubstituted(alloc, const<C>("-inf"), o, some,
                                                                     some)))
    }
}
