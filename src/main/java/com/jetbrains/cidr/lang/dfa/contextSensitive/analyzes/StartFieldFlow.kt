package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

// v's value at s flows through a field into method m, whose start leads to the statement next where it is used.
internal class StartFieldFlow(
        private val builder: ExpressionBuilder,
        private val s: S,
        private val v: V,
        private val analysis : MayPointsToAnalysis) : Function2<
        @ParameterName(name = "m") M,
        @ParameterName(name = "next") S, RmlRelationExpression
        > {
    // Unlike ExitFieldFlow, fieldFlow starts from s here. The two some arguments leave
    // StartStmt2's other slots free, so any start of m that leads to next qualifies.
    override operator fun invoke(m: M, next: S): RmlRelationExpression {
        return builder.times(
                builder.times(
                        builder.invoke(fieldFlow, s, v, m, builder.some),
                        builder.invoke(analysis.StartStmt2, m, builder.some, next, builder.some)),
                builder.invoke(analysis.ValueUsed, next, v))
    }
}
