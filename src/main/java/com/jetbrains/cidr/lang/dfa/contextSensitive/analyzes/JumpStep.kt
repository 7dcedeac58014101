/*
 * Builds a formula over prev, s and v that needs a jump from prev to s, plus ValueUsed for v at s
 * or at prev. Because plus joins the two lookups, either one is enough.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class JumpStep(
        private val analysis : MayPointsToAnalysis) : Function4<
        @ParameterName(name = "builder") ExpressionBuilder,
        @ParameterName(name = "prev") S,
        @ParameterName(name = "s") S,
        @ParameterName(name = "v") V, RmlRelationExpression
        > {
    override operator fun invoke(
        builder: ExpressionBuilder,
        prev: S,
        s: S,
        v: V
    ): RmlRelationExpression {
        // Example: if jump(p, q) and ValueUsed(q, x) hold but ValueUsed(p, x) does not, the triple
        // (p, q, x) still satisfies the formula.
        return builder.times(
                builder.invoke(jump, prev, s),
                builder.plus(
                        builder.invoke(analysis.ValueUsed, s, v),
                        builder.invoke(analysis.ValueUsed, prev, v)))
    }
}
