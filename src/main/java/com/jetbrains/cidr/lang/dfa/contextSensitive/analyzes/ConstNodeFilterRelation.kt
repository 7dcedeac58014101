/*
 * Wraps a lookup of analysis.ComparisonWithConstNodeFilter over (s, v, c) as a four-argument
 * function object, so it can be passed where a Function4 taking the builder is expected.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import kotlin.jvm.functions.Function4

/**
 * Holds only the analysis, and the builder arrives with each call, whereas
 * ConstNodeComparisonRelation captures its builder at construction.
 */
class ConstNodeFilterRelation(private val analysis: MayPointsToAnalysis) : Function4<ExpressionBuilder, S, V,
        C, RmlRelationExpression> {
    override fun invoke(builder: ExpressionBuilder,
                        s: S,
                        v: V,
                        c: C): RmlRelationExpression {
        return builder(analysis.ComparisonWithConstNodeFilter, s, v, c)
    }
}
