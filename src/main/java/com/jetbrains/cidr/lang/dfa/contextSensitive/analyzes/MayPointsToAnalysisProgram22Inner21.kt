/*
 * Builds, for fixed s, k, v and c, a condition on each candidate c2.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * The captured c is only compared by its argument; c2 comes in per call.
 */
class MayPointsToAnalysisProgram22Inner21(
    private val builder: ExpressionBuilder,
    private val s: S,
    private val k: K,
    private val v: V,
    private val c: C
) : (C) -> RmlRelationExpression {
    override fun invoke(c2: C): RmlRelationExpression {
        return with(builder) {
            // If c2 is in the incoming set, its argument must equal c's. For example, arguments
            // "0" and "0" pass and differing ones fail. When c2 is not in the set, the implication
            // holds with no comparison needed.
            incomingPTAll(s, k, v, c2).implies(
                RmlVariableComparisonExpr(
                    c.argument,
                    c2.argument,
                    RmlVariableComparisonExpr.AttributeBinOp.EQ
                )
            )
        }
    }
}
