/*
 * Relates (s1, i1) to (s2, i2) as a union of three branches. ExistO and ExistMOS build the two
 * branches that need variables beyond these four.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class RelationRule(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, S, K, S, K) -> RmlRelationExpression {
    /**
     * The ExpressionBuilder arrives as `assign`; its invoke, times, plus and exist build the tree.
     */
    override fun invoke(
        assign: ExpressionBuilder,
        s1: S,
        i1: K,
        s2: S,
        i2: K
    ): RmlRelationExpression {
        val jump = assign(jump, s1, s2)
        // Requires i1 and i2 to agree on `argument`, so the plain jump branch only pairs states
        // whose K values match.
        val inputCondition = RmlVariableComparisonExpr(
            i1.argument,
            i2.argument,
            RmlVariableComparisonExpr.AttributeBinOp.EQ
        )

        // Union of: a jump keeping the same context, a call entering StartStmt2, and a return from a callee's exit
        return assign.plus(
            assign.plus(
                assign.times(jump, inputCondition),
                assign.exist(ExistO(assign, s1, analysis, s2, i2))
            ),
            assign.exist(ExistMOS(assign, analysis, s1, i1, s2))
        )
    }
}
