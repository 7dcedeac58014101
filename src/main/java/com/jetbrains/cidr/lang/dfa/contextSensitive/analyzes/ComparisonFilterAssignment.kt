/*
 * Builds the comparison filter as a sum of two products, each pairing a cumulative factor with a
 * non-cumulative one over the same s, v and c; the class is a function value taking
 * (ExpressionBuilder, S, K, V, C).
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class ComparisonFilterAssignment(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, S, K, V, C) -> RmlRelationExpression {
    override fun invoke(
        builder: ExpressionBuilder,
        s: S,
        k: K,
        v: V,
        c: C
    ): RmlRelationExpression {
        return with(builder) {
            // Kotlin precedence groups this as (incomingPTAll *
            // ComparisonWithConstNodeFilterCumulative) + (IncomingPTAllCumulative *
            // ComparisonWithConstNodeFilter); moving parentheses would build a different
            // expression.
            incomingPTAll(s, k, v, c) * analysis.ComparisonWithConstNodeFilterCumulative(
                s,
                v,
                c
            ) + analysis.IncomingPTAllCumulative(s, k, v, c) * analysis.ComparisonWithConstNodeFilter(
                s,
                v,
                c
            )
        }

    }

}
