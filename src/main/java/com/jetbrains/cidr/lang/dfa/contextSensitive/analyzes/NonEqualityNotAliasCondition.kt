/*
 * Pairs the non-equality-to-variable condition with the analysis's may-not-alias relation, forming
 * the second half of the union built by VarAliasingStep. It mirrors EqualityAliasCondition, with
 * both relations swapped for their negative counterparts.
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

/** Non-equality-to-variable condition where both variables may not be aliased. */
internal class NonEqualityNotAliasCondition(
    private val assign: ExpressionBuilder,
    private val o: O,
    private val b: B,
    private val analysis: MayPointsToAnalysis,
    private val s: S,
    private val k: K
) : (V, V) -> RmlRelationExpression {

    /**
     * Both relations see the same `v1` and `v2`. A pair survives only when the non-equality
     * condition holds for `o` and `b` and the analysis allows the two to be non-aliased under `s`
     * and `k`.
     */
    override fun invoke(v1: V, v2: V): RmlRelationExpression {
        return with(assign) {
            GlobalInput.nonEqualityToVarCondition(o, b, v1, v2) * analysis.MayNotAliased(
                s,
                k,
                v1,
                v2
            )
        }
    }
}
