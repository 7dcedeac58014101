/*
 * Builds the write rule by applying the raw write relation to s, v and o, with the builder's some
 * as the final argument.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput

internal object CppInputAnalysisProgramWrite : (ExpressionBuilder, S, V, O) -> RmlRelationExpression {
    override fun invoke(assign: ExpressionBuilder, s: S, v: V, o: O): RmlRelationExpression {
        // Although named assign, this parameter is the ExpressionBuilder, and calling it as a
        // function yields the relation expression.
        return assign(GlobalInput.writeRaw, s, v, o, assign.some)
    }
}
