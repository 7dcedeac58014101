/*
 * Right-hand side for the init assignment of reached. At each state and location it takes
 * CumulativeReached as computed so far, so the loop in ReachedLoopBlock starts from that relation.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class ReachedInitAssign(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, S, K) -> RmlRelationExpression {
    override fun invoke(
        exprBuilder: ExpressionBuilder,
        state: S,
        location: K
    ): RmlRelationExpression {
        return with(exprBuilder) { analysis.CumulativeReached(state, location) }
    }
}
