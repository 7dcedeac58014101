/*
 * Gives the per-predecessor relation for a conditional jump into a fixed target `s` within context
 * `k`. The builder, analysis, `k` and `s` are fixed at construction, while `prev`, `o` and `b`
 * vary with each call.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Relates a reached statement [prev] whose condition holds in context [k]
 * to a conditional jump from it to [s].
 */
class ConditionalJumpRelation(
    private val builder: ExpressionBuilder,
    private val analysis: MayPointsToAnalysis,
    private val k: K,
    private val s: S
) : (S, O, B) -> RmlRelationExpression {
    /**
     * All three factors share `prev`, `o` and `b`. Because of that, the jump is only linked to `s`
     * when it is on the same condition and outcome that holds at `prev`.
     */
    override fun invoke(prev: S, o: O, b: B): RmlRelationExpression {
        return with(builder) {
            analysis.CumulativeReached(prev, k) *
                    analysis.ConditionHoldsCumulative(prev, k, o, b) *
                    GlobalInput.conditionalJump(prev, s, o, b)
        }
    }
}
