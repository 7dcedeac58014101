/*
 * Loop-step right-hand side for reached. For a target state and location, ReachedLoopExist asks
 * whether some earlier state was reached at the same location and jumps unconditionally to the
 * target. Being a stateless object, it needs no analysis reference.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal object ReachedLoopAssign : (ExpressionBuilder, S, K) -> RmlRelationExpression {
    override fun invoke(
        exprBuilder: ExpressionBuilder,
        state: S,
        location: K
    ): RmlRelationExpression {
        return exprBuilder.exist(ReachedLoopExist(exprBuilder, location, state))
    }
}
