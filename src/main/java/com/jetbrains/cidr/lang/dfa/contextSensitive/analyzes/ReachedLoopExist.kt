/*
 * Existential body for the loop step. Given a candidate earlier state, it requires reached at that
 * state and the captured location, plus an unconditional jump from that state to the captured
 * target state.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class ReachedLoopExist(
    private val exprBuilder: ExpressionBuilder,
    private val location: K,
    private val state: S
) :
    (S) -> RmlRelationExpression {
    override fun invoke(prev: S): RmlRelationExpression {
        return with(exprBuilder) {
            // The location stays fixed across the step, so reachability moves only along states.
            // For example, if reached holds (s1, k) and s1 jumps unconditionally to s2, the exist
            // yields (s2, k).
            reached(prev, location) *
                    GlobalInput.unconditionalJump(prev, state)
        }
    }
}
