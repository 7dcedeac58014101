/*
 * Builds, for a fixed m, the condition on (s, k) that StartStmt2 holds with some and that (s, k)
 * is reached.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Acts as a two-argument function, so it can serve as the body of a rule over S and K.
 */
class MayPointsToAnalysisProgram22Inner11(
        private val builder: ExpressionBuilder,
        private val analysis: MayPointsToAnalysis,
        private val m: M
) : (S, K) -> RmlRelationExpression {
    override fun invoke(s: S, k: K): RmlRelationExpression {
        return with(builder) {
            analysis.StartStmt2(m, some, s, k).times(reached(s, k))
        }
    }
}
