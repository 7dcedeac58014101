/*
 * Builds one relation expression for the array index analysis from a given o and mPrev.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ArrayIndexOutOfBoundsAccessRule(
    private val analysis: ArrayIndexOutOfBoundsAnalysis
) : (ExpressionBuilder, O, M) -> RmlRelationExpression {
    override fun invoke(
        builder: ExpressionBuilder,
        o: O,
        mPrev: M,
    ): RmlRelationExpression = with(builder) {
        // The first term reads arrayIndexOutOfBounds at mPrev with some in the index slot. It is
        // joined by the builder's * to a forAll that sends every index i found for o, at some
        // state, to analysis.Infinity(i).
        arrayIndexOutOfBounds(o, some, mPrev) *
            forAll { i: C ->
                arrayIndexOutOfBounds(o, i, some).implies(analysis.Infinity(i))
            }
    }
}
