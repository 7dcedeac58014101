/*
 * Builds a relation for an equality-to-call condition. The condition on `o` and `b` relating `v`
 * to the call `o2` is joined with an existential over CumulativeCallContext, which requires `v`
 * and `o2` to share a cumulative points-to `c`.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/** Equality-to-call condition joined with a shared cumulative context. */
internal class EqualityToCallStep(
    private val assign: ExpressionBuilder,
    private val o: O,
    private val b: B,
    private val analysis: MayPointsToAnalysis,
    private val s: S,
    private val k: K
) : (V, O) -> RmlRelationExpression {
    /**
     * `v` and `o2` are forwarded so the inner existential quantifies only `c`. If no such `c`
     * exists, this pair yields nothing.
     */
    override fun invoke(v: V, o2: O): RmlRelationExpression {
        return with(assign) {
            GlobalInput.equalityToCallCondition(o, b, v, o2) * exist(
                CumulativeCallContext(assign, analysis, s, k, v, o2)
            )
        }
    }
}
