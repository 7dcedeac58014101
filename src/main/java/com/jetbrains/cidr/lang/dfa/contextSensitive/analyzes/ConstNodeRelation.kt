/*
 * Builds the constant-node comparison relation for (s, v, c) as the sum of two terms. The first
 * term requires c to be in GlobalInput.integerConstant and some comparison to exist through
 * ConstNodeComparisonRelation. The second term is a ComparisonWithConstNode fact whose constant
 * slot is a fresh C tagged as an unknown const.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ConstValue
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import kotlin.jvm.functions.Function4
import kotlin.reflect.full.createInstance

class ConstNodeRelation(private val analysis: MayPointsToAnalysis) : Function4<ExpressionBuilder, S, V,
        C, RmlRelationExpression> {
    /**
     * The first term multiplies the integerConstant check by builder.exist over a
     * ConstNodeComparisonRelation built with the same s, v and c, so that relation's c1 and p
     * parameters are what the exist call receives.
     */
    override fun invoke(builder: ExpressionBuilder,
                        s: S,
                        v: V,
                        c: C): RmlRelationExpression {
        // comparisons against a known integer constant, plus comparisons against an unknown constant
        return builder(GlobalInput.integerConstant, c) * builder.exist(ConstNodeComparisonRelation(builder, analysis,
                s, v, c)) +
                builder(analysis.ComparisonWithConstNode, s, v, C::class.createInstance().also {
                    // createInstance requires C to have a constructor callable without arguments
                    // and throws otherwise. also returns the instance after setArgument, and
                    // builder.some fills the final position.
                    it.setArgument(ConstValue("unknown const"))
                },
                        builder.some)
    }
}
