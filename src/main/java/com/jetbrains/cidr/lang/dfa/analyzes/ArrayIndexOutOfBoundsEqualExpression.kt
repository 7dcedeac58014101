package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

/**
 * Captures two C values; invoking builds a relation expression constraining them equal, not a
 * Kotlin boolean.
 */
internal class ArrayIndexOutOfBoundsEqualExpression(
    private val c1: C,
    private val c2: C
) : (ExpressionBuilder) -> RmlRelationExpression {
    // Infix form so the builder's comparison is used instead of Any.equals
    override fun invoke(builder: ExpressionBuilder): RmlRelationExpression = with(builder) {
        c1 equals c2
    }
}
