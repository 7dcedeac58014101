/*
 * For one candidate `c`, joins two analysis relations that share that `c`. Wrapping it in `exist`
 * keeps only cases where `v` and the call `o2` agree on some `c`.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/** Cumulative points-to fact of `v` joined with the call's cumulative points-to in the same context. */
internal class CumulativeCallContext(
    private val assign: ExpressionBuilder,
    private val analysis: MayPointsToAnalysis,
    private val s: S,
    private val k: K,
    private val v: V,
    private val o2: O
) : (C) -> RmlRelationExpression {
    /**
     * `s`, `k`, `v` and `o2` are fixed at construction, so only `c` varies across the caller's
     * quantification.
     */
    override fun invoke(c: C): RmlRelationExpression {
        return with(assign) {
            analysis.CumulativePT(s, k, v, c) * analysis.CumulativeCallPT(o2, c)
        }
    }
}
