/*
 * Exposes the incomingPTAll relation over (s, k, v, c) as a singleton five-argument function
 * object. Unlike OutgoingPtAllRelation it holds no analysis, since incomingPTAll is referenced
 * without a MayPointsToAnalysis.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import kotlin.jvm.functions.Function5

object IncomingPtAllRelation: Function5<ExpressionBuilder, S, K, V, C, RmlRelationExpression> {
    override fun invoke(builder: ExpressionBuilder,
                        s: S, k: K,
                        v: V, c: C): RmlRelationExpression {
        // Arguments are forwarded unchanged and in the order they arrive.
        return builder(incomingPTAll, s, k, v, c)
    }
}
