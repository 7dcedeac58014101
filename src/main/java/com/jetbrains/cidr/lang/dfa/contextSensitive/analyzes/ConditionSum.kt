/*
 * Combines the analysis's constant, variable, call and comparison condition relations into one
 * relation for a condition statement.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class ConditionSum(private val analysis: MayPointsToAnalysis): (ExpressionBuilder, S, K, O, B) -> RmlRelationExpression {
    override fun invoke(builder: ExpressionBuilder, s: S, k: K, o: O, b: B): RmlRelationExpression {
        return with(builder) {
            // The `conditionStatement` factor restricts the result to pairs where `s` is a
            // condition statement for `o`. Inside it, the four forms are united, so any one of
            // them holding for the same `s`, `k`, `o` and `b` is enough.
            GlobalInput.conditionStatement(s, o) * (
                    analysis.ConstConditionHolds(s, k, o, b)
                    + analysis.VarConditionHolds(s, k, o, b)
                    + analysis.CallConditionHolds(s, k, o, b)
                    + analysis.ComparisonConditionHolds(s, k, o, b)
            )
        }
    }
}
