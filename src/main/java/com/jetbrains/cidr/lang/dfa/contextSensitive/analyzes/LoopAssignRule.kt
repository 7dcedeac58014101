/*
 * Gives the loop-step rule for FunctionStatementWithContext. The value for (m, o, s2, k) is an
 * existential over s1 of jump(s1, s2) times FunctionStatementWithContext(m, o, s1, k), and
 * LoopExistState builds its body.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class LoopAssignRule(private val analysis: MayPointsToAnalysis) :
    (ExpressionBuilder, M, O, S, K) -> RmlRelationExpression {
    override fun invoke(
        builder: ExpressionBuilder,
        m: M,
        o: O,
        s2: S,
        k: K
    ): RmlRelationExpression = builder.exist(LoopExistState(builder, s2, analysis, m, o, k))
}
