/*
 * Builds the unite rule for s and o from two pieces: the raw unknown-call relation applied to
 * those values, and an existential part built by CppInputAnalysisProgramUniteExist.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput

internal object CppInputAnalysisProgramUnite : (ExpressionBuilder, S, O) -> RmlRelationExpression {
    override fun invoke(unite: ExpressionBuilder, s: S, o: O): RmlRelationExpression {
        // The builder's own "+" unites the unknown-call relation with the existential part
        return with(unite) {
            // The same builder that is in scope here is also handed to the Exist helper.
            unite(GlobalInput.unknownCallRaw, s, o) +
                    exist(CppInputAnalysisProgramUniteExist(unite, s, o))
        }
    }
}
