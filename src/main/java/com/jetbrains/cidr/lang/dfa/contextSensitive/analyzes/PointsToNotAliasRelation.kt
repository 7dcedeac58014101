/*
 * Builds the relation that holds for two V values at a state and location when they are not
 * must-aliased there and two distinct C values exist that they may point to.
 * PointsToNotAliasRelationBody supplies the existential part.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class PointsToNotAliasRelation(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, S, K, V, V) -> RmlRelationExpression {
    override fun invoke(exprBuilder: ExpressionBuilder, state: S, location: K, v1: V, v2: V): RmlRelationExpression =
        with(exprBuilder) {
            // outgoingMustAliased takes only the state and the two values. The location reaches
            // only the existential body.
            !outgoingMustAliased(
                state,
                v1,
                v2
            ) * exprBuilder.exist(PointsToNotAliasRelationBody(exprBuilder, analysis, state, location, v1, v2))
        }
}
