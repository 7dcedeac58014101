/*
 * For a fixed `v` and `c`, yields the outgoing points-to facts of `v` in each candidate `c2` whose
 * argument differs from that of `c`. NonEqualityToConstWithOutgoingPt quantifies over `c2` with
 * `exist`.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/** Outgoing points-to facts of `v` whose context `c2` differs from `c`. */
internal class OutgoingPtNotEqualContext(
    private val assign: ExpressionBuilder,
    private val analysis: MayPointsToAnalysis,
    private val s: S,
    private val k: K,
    private val v: V,
    private val c: C
) : (C) -> RmlRelationExpression {
    override fun invoke(c2: C): RmlRelationExpression {
        return with(assign) {
            // The negated EQ comparison of the two `argument` attributes filters the join. A `c2`
            // with the same argument as `c` is dropped even when OutgoingPTAll holds for it.
            analysis.OutgoingPTAll(s, k, v, c2) * !RmlVariableComparisonExpr(
                c2.argument, c.argument, RmlVariableComparisonExpr.AttributeBinOp.EQ
            )
        }
    }
}
