/*
 * Builds the body of LoopAssignRule's existential. The m, o, k and target s2 are fixed at
 * construction, and each source s1 yields jump(s1, s2) times FunctionStatementWithContext(m, o,
 * s1, k).
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class LoopExistState(
    private val builder: ExpressionBuilder,
    private val s2: S,
    private val analysis: MayPointsToAnalysis,
    private val m: M,
    private val o: O,
    private val k: K
) : (S) -> RmlRelationExpression {
    /**
     * s1 is the only parameter, so it is the variable `exist` receives. k passes through unchanged
     * from s1's side to s2's.
     */
    override fun invoke(s1: S): RmlRelationExpression {
        val jump = builder(jump, s1, s2)
        val functionStatementWithContext =
            builder(analysis.FunctionStatementWithContext, m, o, s1, k)
        return builder.times(jump, functionStatementWithContext)
    }
}
