/*
 * Restricts incomingPTAll at s, k, v, c by EqualityToConstNodeFilter at s, v, c, joining them with
 * the builder's *; the class is a function value taking (ExpressionBuilder, S, K, V, C).
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class EqualityFilterAssignment(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, S, K, V, C) -> RmlRelationExpression {
    override fun invoke(
        builder: ExpressionBuilder,
        s: S,
        k: K,
        v: V,
        c: C
    ): RmlRelationExpression {
        return with(builder) {
            // The filter factor takes no k, so the same filter is built whatever k is.
            incomingPTAll(s, k, v, c) * analysis.EqualityToConstNodeFilter(s, v, c)
        }

    }

}
