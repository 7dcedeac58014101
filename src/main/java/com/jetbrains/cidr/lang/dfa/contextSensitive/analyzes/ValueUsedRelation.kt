/*
 * Builds, for a fixed k, v, c and s, a one-argument relation over prev. It multiplies
 * OutgoingPTAll at prev for k, v and c by ValueUsed2 from prev to s for v.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import kotlin.jvm.functions.Function1

/**
 * Every field is fixed at construction and only prev varies between calls, so one instance covers
 * a single (k, v, c, s) combination.
 */
class ValueUsedRelation(private val builder: ExpressionBuilder, private val analysis: MayPointsToAnalysis, private val k: K, private val v: V, private val c: C, private val s:S) : Function1<S, RmlRelationExpression> {
    override fun invoke(prev: S): RmlRelationExpression {
        return builder(analysis.OutgoingPTAll, prev, k, v, c) * builder(analysis.ValueUsed2, prev, s, v)
    }
}
