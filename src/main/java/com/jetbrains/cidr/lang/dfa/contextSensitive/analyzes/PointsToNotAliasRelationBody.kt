/*
 * Supplies the body that PointsToNotAliasRelation quantifies with exist over two C values. At the
 * captured state and location, v1 must cumulatively point to c1, v2 must point to c2, and c1 and
 * c2 must differ.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class PointsToNotAliasRelationBody(
    private val exprBuilder: ExpressionBuilder,
    private val analysis: MayPointsToAnalysis,
    private val state: S,
    private val location: K,
    private val v1: V,
    private val v2: V
) :
    (C, C) -> RmlRelationExpression {
    override fun invoke(c1: C, c2: C): RmlRelationExpression =
        with(exprBuilder) {
            // Both CumulativePT terms use the same state and location, so the distinctness check
            // compares targets at one program point. Without the negated EQ factor, a single
            // target shared by both values would satisfy the body.
            analysis.CumulativePT(state, location, v1, c1) *
                    analysis.CumulativePT(state, location, v2, c2) *
                    // the two pointed-to contexts must differ
                    !RmlVariableComparisonExpr(c1.argument, c2.argument, RmlVariableComparisonExpr.AttributeBinOp.EQ)
        }
}
