/*
 * Supplies the right-hand side for one of LoopBody's unions into ValueUsed. For a pair (s, v) it
 * quantifies existentially over a method m and a statement next, using ExitFieldFlow as the body.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class UniteValueUsedOnExit(
        private val analysis : MayPointsToAnalysis) : Function3<
        @ParameterName(name = "builder") ExpressionBuilder,
        @ParameterName(name = "s") S,
        @ParameterName(name = "v") V, RmlRelationExpression
        > {
    override operator fun invoke(
        builder: ExpressionBuilder,
        s: S,
        v: V
    ): RmlRelationExpression {
        // A pair (s, v) is added when some method m exits at s and v's field flow reaches a next
        // statement that already uses v.
        return builder.exist(ExitFieldFlow(builder = builder, s = s, v = v, analysis = analysis))
    }
}
