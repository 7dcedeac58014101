/*
 * Builds the start-statement relation for the analysis, choosing the context argument by whether
 * FunctionWithContexts holds for the function m.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class StartContextPredicate(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, M, O, S, K) -> RmlRelationExpression {
    // Functions with contexts keep the given context; all others start in any context.
    override fun invoke(assign: ExpressionBuilder, m: M, o: O, s: S, k: K) = assign.run {
        // One term is multiplied by FunctionWithContexts(m) and the other by its negation, so for
        // any m only one term can contribute: k passes through to startStmt when the test holds,
        // and `some` replaces k otherwise.
        GlobalInput.startStmt(m, o, s, k) * analysis.FunctionWithContexts(m) + GlobalInput.startStmt(m, o, s, some) * !analysis.FunctionWithContexts(m)
     }
}
