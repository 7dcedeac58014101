/*
 * Exposes analysis.OutgoingPTAll over (s, k, v, c) as a five-argument function object, with the
 * builder supplied per call.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import kotlin.jvm.functions.Function5

/**
 * Needs a MayPointsToAnalysis because OutgoingPTAll is a member of it, while IncomingPtAllRelation
 * uses incomingPTAll directly.
 */
class OutgoingPtAllRelation(private val analysis: MayPointsToAnalysis) : Function5<ExpressionBuilder, S, K,
        V, C, RmlRelationExpression> {
    override fun invoke(builder: ExpressionBuilder,
                        s: S, k: K,
                        v: V, c: C): RmlRelationExpression {
        // Arguments are forwarded unchanged and in order.
        return builder(analysis.OutgoingPTAll, s, k, v, c)

    }
}
