/*
 * Handles the non-equality-to-constant half of ConstPointsToStep. The condition on `o` and `b`
 * relating `v` and `c` is joined with an existential over OutgoingPtNotEqualContext, which asks
 * for an outgoing points-to fact of `v` in some other `c2`.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/** A non-equality-to-constant condition joined with an outgoing points-to fact in another context. */
internal class NonEqualityToConstWithOutgoingPt(
    private val assign: ExpressionBuilder,
    private val o: O,
    private val b: B,
    private val analysis: MayPointsToAnalysis,
    private val s: S,
    private val k: K
) : (V, C) -> RmlRelationExpression {
    /**
     * `c` is passed down so the inner term can exclude it. Without that exclusion, a fact for `c`
     * itself would satisfy the existential.
     */
    override fun invoke(v: V, c: C): RmlRelationExpression {
        return with(assign) {
            GlobalInput.nonEqualityToConstCondition(o, b, v, c) * exist(
                OutgoingPtNotEqualContext(assign, analysis, s, k, v, c)
            )
        }
    }
}
