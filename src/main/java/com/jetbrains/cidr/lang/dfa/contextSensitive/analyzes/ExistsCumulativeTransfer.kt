/*
 * Wraps CumulativeTransferFilter in exist; that filter is a function of one S, named prev, so
 * exist receives the candidate prev values for the given s, k, v and c.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class ExistsCumulativeTransfer(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, S, K, V, C) -> RmlRelationExpression {

    override fun invoke(
        builder: ExpressionBuilder,
        s: S,
        k: K,
        v: V,
        c: C
    ): RmlRelationExpression {
        return with(builder) {
            // Passing this hands the active builder to the filter, whose invoke needs it to apply
            // *. The filter's constructor order is builder, analysis, s, k, v, c.
            exist(CumulativeTransferFilter(this, analysis, s, k, v, c))
        }
    }

}
