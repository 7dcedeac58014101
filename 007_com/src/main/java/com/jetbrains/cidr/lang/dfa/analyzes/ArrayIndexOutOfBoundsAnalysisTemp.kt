/*
 * Declares eight relations of ArrayIndexOutOfBoundsAnalysis through the builder's unary plus. The
 * program block assigns each of these eight relations.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

fun temp(analysis: ArrayIndexOutOfBoundsAnalysis): DeclarationBuilder.() -> Unit {
  return {
    +analysis.SubstituteArrayPlaceholders
    +analysis.SubstituteIntPlaceholders
    +analysis.Infinity
    +analysis.AllIntegerConstants
    +analysis.ArrayIndexExprSubstituted
    +analysis.ArrayIndexRefinedExpr
    +analysis.ArrayBadIndices
    +analysis.ArrayLengthsSubstituted
  }
}
