package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Relates a reached call expression at [prev] to the start statement [s]
 * in context [k] of the called code.
 */
class CallRelation(
    private val builder: ExpressionBuilder,
    private val analysis: MayPointsToAnalysis,
    private val s: S,
    private val k: K
) : (S, O) -> RmlRelationExpression {
    override fun invoke(prev: S, o: O): RmlRelationExpression {
        return with(builder) {
            // prev's context is given as `some` rather than [k]; only the start of the called code
            // through StartStmt2 is tied to [s] and [k].
            reached(prev, some) *
                    (GlobalInput.callExpression(prev, some, o) *
                    analysis.StartStmt2(some, o, s, k))
        }
    }
}
