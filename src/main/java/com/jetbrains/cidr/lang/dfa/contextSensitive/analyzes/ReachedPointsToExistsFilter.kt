/*
 * A (S) -> RmlRelationExpression function for exist: for a candidate prev it multiplies
 * ReachedPrev(prev, s, k), CumulativePT(prev, k, v, c) and ValueUsed2(prev, s, v), the same
 * product that CumulativeTransferFilter builds.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Constructor order is builder, analysis, k, v, c, s, unlike the s, k, v, c order of
 * CumulativeTransferFilter; callers must match it by position, since a swap that compiles would
 * build the product for the wrong arguments.
 */
class ReachedPointsToExistsFilter(
    private val builder: ExpressionBuilder,
    private val analysis: MayPointsToAnalysis,
    private val k: K,
    private val v: V,
    private val c: C,
    private val s: S
) : (S) -> RmlRelationExpression {

    override fun invoke(prev: S): RmlRelationExpression {
        return with(builder) {
            analysis.ReachedPrev(prev, s, k) * analysis.CumulativePT(
                prev,
                k,
                v,
                c
            ) * analysis.ValueUsed2(
                prev,
                s,
                v
            )
        }
    }

}
