/*
 * A stateless singleton that exposes the builder's own `conditionHolds` relation with the same
 * function type as `ConditionSum`.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

object UniteConditionHolds: (ExpressionBuilder, S, K, O, B) -> RmlRelationExpression {
    override fun invoke(builder: ExpressionBuilder, s: S, k: K, o: O, b: B): RmlRelationExpression {
        return with(builder) {
            // The arguments are passed through unchanged and in the same order, with nothing added
            // or filtered.
            conditionHolds(s, k, o, b)
        }
    }
}
