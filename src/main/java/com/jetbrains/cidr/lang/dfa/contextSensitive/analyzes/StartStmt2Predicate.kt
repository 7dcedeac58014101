/*
 * Forwards its five arguments unchanged to the analysis's StartStmt2 relation, with the same
 * function shape as StartContextPredicate, so either one can be passed where an
 * (ExpressionBuilder, M, O, S, K) function is expected.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class StartStmt2Predicate(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, M, O, S, K) -> RmlRelationExpression {
    override fun invoke(assign: ExpressionBuilder, m: M, o: O, s: S, k: K) = assign.run {
        analysis.StartStmt2(m, o, s, k)
     }
}
