/*
 * Adapts an analysis into an ExpressionBuilder callback. Inside the builder it multiplies
 * ConstTrue(s) by an existential over some g of type S, in which the analysis's
 * GlobalStmtWithJumps(g) is multiplied by hasReferences(g, v).
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ConstTrue
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class PreludeAnalysisUnite(private val analysis: PreludeAnalysis) :
    (ExpressionBuilder, S, V) -> RmlRelationExpression {
    override fun invoke(unite: ExpressionBuilder, s: S, v: V) = with(unite) {
        ConstTrue(s) * exist { g: S ->
            analysis.GlobalStmtWithJumps(g) * hasReferences(g, v)
        }
    }
}
