/*
 * Relates memory m, object o and constant const through three joined facts: a call expression on
 * o, a callPT fact for const, and no callPT fact for the unknown constant.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.extensions.callPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.rml.getUnknownConst

// A call expression whose callee points to a known (non-unknown) constant.
internal object CallPtMemoryRule : (ExpressionBuilder, M, O, C) -> RmlRelationExpression {
    override fun invoke(assign: ExpressionBuilder, m: M, o: O, const: C): RmlRelationExpression {
        return with(assign) {
            // The negated last factor drops any o whose call can also point to the unknown
            // constant, so matching const alone is not enough.
            InputRelations.callExpression(getSome(), m, o)
                .times(callPT(o, getSome(), const))
                .times(callPT(o, getSome(), getUnknownConst(assign)).not())
        }
    }
}
