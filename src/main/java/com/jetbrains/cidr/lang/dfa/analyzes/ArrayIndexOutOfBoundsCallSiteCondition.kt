/*
 * Wraps one call of substitutePlaceholders2 for the stored k, c1 and c2 into a function that takes
 * the builder.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.substitutePlaceholders2
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal class ArrayIndexOutOfBoundsCallSiteCondition(
    private val k: K,
    private val c1: C,
    private val c2: C
) : (ExpressionBuilder) -> RmlRelationExpression {
    override fun invoke(builder: ExpressionBuilder): RmlRelationExpression = with(builder) {
        // The fourth slot is left as some, and the last is pinned to const<B>(true), not left
        // open.
        substitutePlaceholders2(k, c1, c2, some, const<B>(true))
    }
}
