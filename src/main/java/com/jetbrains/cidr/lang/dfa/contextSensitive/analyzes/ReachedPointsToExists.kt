/*
 * Multiplies CumulativeReached(s, k) by an exist over ReachedPointsToExistsFilter, which builds
 * for each candidate prev the same three-factor product as CumulativeTransferFilter; the class is
 * a function value taking (ExpressionBuilder, S, K, V, C).
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class ReachedPointsToExists(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, S, K, V, C) -> RmlRelationExpression {
    override fun invoke(
        builder: ExpressionBuilder,
        s: S,
        k: K,
        v: V,
        c: C
    ): RmlRelationExpression {
        return with(builder) {
            // ReachedPointsToExistsFilter takes s last, after k, v and c, so keep this argument
            // order.
            analysis.CumulativeReached(s, k) * exist(ReachedPointsToExistsFilter(this, analysis, k, v, c, s))
        }
    }

}
