package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

// Loop step: ValueUsed(s, v) is kept only where s does not assign v.
internal class AssignValueUsed(
        private val analysis : MayPointsToAnalysis) : Function3<
        @ParameterName(name = "builder") ExpressionBuilder,
        @ParameterName(name = "s") S,
        @ParameterName(name = "v") V, RmlRelationExpression
        > {
    override operator fun invoke(
        builder: ExpressionBuilder,
        s: S,
        v: V
    ): RmlRelationExpression {
        // Both conditions must hold for the pair (s, v): an assignment to v at s drops it,
        // whatever the MayPointsToAnalysisSuccessor existential yields.
        return builder.times(
                builder.not(builder.invoke(assigned, s, v)),
                builder.exist(MayPointsToAnalysisSuccessor(builder = builder, s = s, analysis = analysis, v = v)))
    }
}
