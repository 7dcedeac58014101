/*
 * Builds the step for conditions comparing two variables as a union of two branches. The equality
 * branch requires possible aliasing and the non-equality branch requires possible non-aliasing;
 * each branch quantifies its two variables with `exist`.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/** Union of the equality and non-equality to variable cases. */
internal class VarAliasingStep(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, S, K, O, B) -> RmlRelationExpression {
    /**
     * `with(assign)` puts the builder in scope so `exist` and `+` resolve against it. Both
     * branches receive identical inputs.
     */
    override fun invoke(assign: ExpressionBuilder, s: S, k: K, o: O, b: B): RmlRelationExpression {
        return with(assign) {
            exist(EqualityAliasCondition(assign, o, b, analysis, s, k)) + exist(
                NonEqualityNotAliasCondition(assign, o, b, analysis, s, k)
            )
        }
    }
}
