/*
 * Builds the rule for one index i of o from three terms joined by the builder's *.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ArrayIndexOutOfBoundsSomeIndexRule(
    private val analysis: ArrayIndexOutOfBoundsAnalysis
) : (ExpressionBuilder, O, C, M) -> RmlRelationExpression {
    override fun invoke(
        builder: ExpressionBuilder,
        o: O,
        i: C,
        mPrev: M,
    ): RmlRelationExpression = with(builder) {
        // Every other index i2 recorded for o must pass greaterEqu(i) or analysis.Infinity(i2).
        // For example, if i = 5 and 3 is also recorded, then i2 = 3 fails greaterEqu(5), so that
        // case rests on analysis.Infinity(3).
        arrayIndexOutOfBounds(o, i, mPrev) *
            !analysis.Infinity(i) *
            forAll { i2: C ->
                arrayIndexOutOfBounds(o, i2, some).implies(i2.greaterEqu(i) + analysis.Infinity(i2))
            }
    }
}
