/*
 * Returns the endOfScope input relation applied to the given statement and variable, unchanged,
 * with the builder passed in explicitly instead of used as a receiver.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V

object IncrementalEndOfScope : (ExpressionBuilder, S, V) -> RmlRelationExpression {
    override fun invoke(builder: ExpressionBuilder, s : S, v : V): RmlRelationExpression = with (builder) {
        GlobalInput.endOfScope(s, v)
    }
}
