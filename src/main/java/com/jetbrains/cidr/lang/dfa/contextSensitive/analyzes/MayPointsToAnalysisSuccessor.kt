/*
 * Builds the condition for one successor statement: there must be a jump from s to next, and next
 * must use v according to ValueUsed.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class MayPointsToAnalysisSuccessor(private val builder: ExpressionBuilder, private val s: S, private val analysis: MayPointsToAnalysis, private val v: V) : (S) -> RmlRelationExpression {
    /**
     * The values s and v are fixed at construction, and only next changes between calls.
     */
    override fun invoke(next: S): RmlRelationExpression = builder.run {
        invoke(jump, s, next) * invoke(analysis.ValueUsed, next, v)
    }
}
