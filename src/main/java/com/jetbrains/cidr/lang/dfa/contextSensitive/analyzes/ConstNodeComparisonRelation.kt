/*
 * Builds, for a fixed s, v and c, a relation that pairs an analysis.ComparisonWithConstNode fact
 * with a builder.compare check between c and a second C value. ConstNodeRelation passes an
 * instance of it to builder.exist.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.P
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class ConstNodeComparisonRelation(
        private val builder: ExpressionBuilder,
        private val analysis: MayPointsToAnalysis,
        private val s: S,
        private val v: V,
        private val c: C) : Function2<C, P, RmlRelationExpression> {
    /**
     * c1 and p appear in both factors, so the comparison fact and the compare check must agree on
     * the same c1 and p.
     */
    override fun invoke(c1: C, p: P): RmlRelationExpression =
            builder(analysis.ComparisonWithConstNode, s, v, c1, p) * builder.compare(c, c1, p)
}
