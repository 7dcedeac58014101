/*
 * Builds one term of a relation rule by joining four relation applications with nested `times`
 * calls. The captured s1, i1 and s2 combine with the m, o and s3 passed to each call.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class ExistMOS(
    private val builder: ExpressionBuilder,
    private val analysis: MayPointsToAnalysis,
    private val s1: S,
    private val i1: K,
    private val s2: S
) : (M, O, S) -> RmlRelationExpression {
    /**
     * RelationRule hands this object to `exist`, so m, o and s3 are its parameters. The same m and
     * o must match in FunctionStatementWithContext and callExpression, s1 and i1 tie in the
     * caller's values, and s3 links callExpression to jump.
     */
    override fun invoke(m: M, o: O, s3: S): RmlRelationExpression {
        return builder.times(
            builder.times(
                builder.times(
                    builder.invoke(
                        analysis.FunctionStatementWithContext,
                        m,
                        o,
                        s1,
                        i1
                    ),
                    builder.invoke(GlobalInput.exitStmt, m, s1)
                ),
                builder.invoke(GlobalInput.callExpression, s3, m, o)
            ),
            builder.invoke(jump, s3, s2)
        )
    }
}
