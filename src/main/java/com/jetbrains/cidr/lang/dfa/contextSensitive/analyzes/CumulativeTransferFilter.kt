/*
 * A (S) -> RmlRelationExpression function passed to exist: for each candidate prev it multiplies
 * ReachedPrev(prev, s, k), CumulativePT(prev, k, v, c) and ValueUsed2(prev, s, v), with s, k, v
 * and c fixed at construction.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class CumulativeTransferFilter(
    private val builder: ExpressionBuilder,
    private val analysis: MayPointsToAnalysis,
    private val s: S,
    private val k: K,
    private val v: V,
    private val c: C
) : (S) -> RmlRelationExpression {

    override fun invoke(prev: S): RmlRelationExpression {
        return with(builder) {
            // Only prev varies. CumulativePT is read at prev rather than at s, while ReachedPrev
            // and ValueUsed2 link prev to the fixed s; the stored builder provides * because this
            // body sits outside the creator's with block.
            analysis.ReachedPrev(prev, s, k) * analysis.CumulativePT(
                prev,
                k,
                v,
                c
            ) * analysis.ValueUsed2(
                prev,
                s,
                v
            )
        }
    }

}
