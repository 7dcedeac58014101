/*
 * Builds the statement block for ArrayIndexOutOfBoundsAnalysis by assigning its relations in a
 * fixed order. Constants, placeholders and infinity come first. Then come substituted index
 * expressions and array lengths, refined index expressions and bad indices. The out-of-bounds
 * results come last. Two rules are written inline; the others come from rule helpers.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder

/**
 * The block is returned as a lambda, so nothing runs until a StatementBlockBuilder invokes it. In
 * the inline bad-index rule, an index must reach every constant length, so with lengths 4 and 10,
 * index 10 is bad but 7 is not.
 */
fun program(analysis: ArrayIndexOutOfBoundsAnalysis): StatementBlockBuilder.() -> Unit {
  return {
    // AllIntegerConstants is filled here, before the inline ArrayBadIndices rule reads it.
    assign(analysis.AllIntegerConstants, allIntegerConstantsRule)
    assign(analysis.SubstituteArrayPlaceholders, substituteArrayPlaceholdersRule)
    assign(analysis.SubstituteIntPlaceholders, substituteIntPlaceholdersRule(analysis))
    assign(analysis.Infinity, infinityRule)
    
    assign(analysis.ArrayIndexExprSubstituted, arrayIndexExprSubstitutedRule(analysis))
    assign(analysis.ArrayLengthsSubstituted, arrayLengthsSubstitutedRule(analysis))

    assign(analysis.ArrayIndexRefinedExpr, arrayIndexRefinedExprRule(analysis))

    // An index is bad when it is not below any constant length known for the array.
    assign(analysis.ArrayBadIndices) { alloc, i, mPrev ->
      exist(arrayIndexExistsRule(this@assign, analysis, alloc, mPrev)) *
        forAll { size: C -> implies(analysis.ArrayLengthsSubstituted(alloc, size, mPrev) * analysis.AllIntegerConstants(size), i greaterEqu size) }
    }

    // Out of bounds: a bad index of the indexed array, or a negative one.
    assign(arrayIndexOutOfBounds) { o, i, mPrev ->
      exist { alloc: C ->
        analysis.ArrayIndexRefinedExpr(alloc, i, o, some, mPrev) * analysis.ArrayBadIndices(alloc, i, mPrev) +
        analysis.ArrayIndexExprSubstituted(alloc, i, o, some, mPrev) * (
          forAll { i2: C, negative: B ->
            implies(
              analysis.ArrayIndexExprSubstituted(alloc, i2, o, negative, some),
              (i2 less const<C>("0")) * constTrue(negative) + analysis.ArrayBadIndices(alloc, i2, some)
            )
          }
        )
      }
    }
    assign(arraySomeIndexOutOfBounds, arraySomeIndexOutOfBoundsRule(analysis))

    // arrayIndexOutOfBounds is assigned a second time, after arraySomeIndexOutOfBounds, with
    // another rule.
    assign(arrayIndexOutOfBounds, arrayIndexOutOfBoundsSecondRule(analysis))
  }
}
