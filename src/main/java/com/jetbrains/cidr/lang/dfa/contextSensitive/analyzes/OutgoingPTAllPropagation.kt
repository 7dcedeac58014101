package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * First rule OutgoingPointsToRules unites into OutgoingPTAll: at a reached (s, k), what x may point
 * to on entry still holds on exit unless s assigns x.
 */
internal class OutgoingPTAllPropagation(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, S, K, V, C) -> RmlRelationExpression {
    override fun invoke(builder: ExpressionBuilder, s: S, k: K, x: V, c: C): RmlRelationExpression = with(builder) {
        analysis.CumulativeReached(s, k) * incomingPTAll(s, k, x, c) * !assigned(s, x)
    }
}
