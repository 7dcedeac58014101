/*
 * Builds the relation for a step whose condition compares against a constant, as the union of two
 * existential terms. Both terms share the analysis given at construction and the builder, `s`,
 * `k`, `o` and `b` given per call.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/** Union of the equality and non-equality to constant cases. */
internal class ConstPointsToStep(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, S, K, O, B) -> RmlRelationExpression {

    /**
     * Both terms get identical inputs, so they describe the same step and differ only in which
     * condition they require.
     */
    override fun invoke(assign: ExpressionBuilder, s: S, k: K, o: O, b: B): RmlRelationExpression {
        return with(assign) {
            exist(OutgoingPTTerm(assign, o, b, analysis, s, k)) + exist(
                NonEqualityToConstWithOutgoingPt(assign, o, b, analysis, s, k)
            )
        }
    }
}
