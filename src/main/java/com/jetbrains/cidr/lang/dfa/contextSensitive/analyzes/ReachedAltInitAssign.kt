/*
 * Produces the right-hand side that ReachedAltInitBlock assigns to reached. For every state and
 * location it returns the analysis's CumulativeReached relation unchanged, so the assignment
 * copies the cumulative relation into reached. The body matches ReachedInitAssign.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class ReachedAltInitAssign(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, S, K) -> RmlRelationExpression {
    override fun invoke(
        exprBuilder: ExpressionBuilder,
        state: S,
        location: K
    ): RmlRelationExpression {
        return with(exprBuilder) { analysis.CumulativeReached(state, location) }
    }
}
