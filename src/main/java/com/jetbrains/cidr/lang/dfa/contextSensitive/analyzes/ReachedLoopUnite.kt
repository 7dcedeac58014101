/*
 * Maps each state and location to the current reached relation, which ReachedLoopBlock unites into
 * CumulativeReached after every loop assignment. As an object it holds no analysis and relies on
 * reached being in scope.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal object ReachedLoopUnite : (ExpressionBuilder, S, K) -> RmlRelationExpression {
    override fun invoke(
        exprBuilder: ExpressionBuilder,
        state: S,
        location: K
    ): RmlRelationExpression {
        return with(exprBuilder) { reached(state, location) }
    }
}
