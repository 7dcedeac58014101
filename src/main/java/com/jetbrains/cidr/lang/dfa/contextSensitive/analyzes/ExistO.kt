/*
 * Joins a callExpression application at s1 with a StartStmt2 application reaching s2 under i2.
 * Both share the o that RelationRule's `exist` passes in.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class ExistO(
    private val builder: ExpressionBuilder,
    private val s1: S,
    private val analysis: MayPointsToAnalysis,
    private val s2: S,
    private val i2: K
) : (O) -> RmlRelationExpression {
    /**
     * Both calls put builder.some where ExistMOS places m, instead of a shared variable. The
     * product therefore links its two factors only through o.
     */
    override fun invoke(o: O): RmlRelationExpression {
        val call =
            builder(GlobalInput.callExpression, s1, builder.some, o)
        val startStmt2 =
            builder(analysis.StartStmt2, builder.some, o, s2, i2)
        return builder.times(call, startStmt2)
    }
}
