/*
 * Joins the equality-to-variable condition for `o` and `b` with the analysis's may-alias relation
 * over the same pair of variables. VarAliasingStep quantifies it with `exist` as one half of its
 * union.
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

/** Equality-to-variable condition where both variables may be aliased. */
internal class EqualityAliasCondition(
    private val assign: ExpressionBuilder,
    private val o: O,
    private val b: B,
    private val analysis: MayPointsToAnalysis,
    private val s: S,
    private val k: K
) : (V, V) -> RmlRelationExpression {

    /**
     * Passing `v1` and `v2` to both relations ties them together. A pair contributes only if the
     * condition holds and the analysis says the two may alias under `s` and `k`.
     */
    override fun invoke(v1: V, v2: V): RmlRelationExpression {
        return with(assign) {
            GlobalInput.equalityToVarCondition(o, b, v1, v2) * analysis.MayAliased(s, k, v1, v2)
        }
    }
}
