/*
 * Wraps AssignmentFromVarFilter in the builder's exist and returns one relation expression per
 * call; the class is a function value taking (ExpressionBuilder, S, K, V, C).
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class AssignmentFromVarExists : (ExpressionBuilder, S, K, V, C) -> RmlRelationExpression {
    override fun invoke(
        builder: ExpressionBuilder,
        s: S,
        k: K,
        v: V,
        c: C
    ): RmlRelationExpression {
        return with(builder) {
            // AssignmentFromVarFilter takes v before k, so these arguments must stay in s, v, k, c
            // order.
            exist(AssignmentFromVarFilter(this, s, v, k, c))
        }
    }
}
