/*
 * Builds, as a singleton four-argument function object, the product of jump from prev to s with
 * reached for s and k.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import kotlin.jvm.functions.Function4

object JumpReachedRelation: Function4<ExpressionBuilder, S, S, K, RmlRelationExpression> {

    /**
     * s is shared by both factors, so the jump fact and the reached fact must agree on it.
     */
    override fun invoke(builder: ExpressionBuilder, prev: S, s: S, k: K): RmlRelationExpression {
        return builder(jump, prev, s) * builder(reached, s, k)
    }
}
