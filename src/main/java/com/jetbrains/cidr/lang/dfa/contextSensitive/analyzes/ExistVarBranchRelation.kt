/*
 * Wraps a VarBranchComparisonRelation built from s, v, c and p in builder.exist, giving a
 * five-argument function object whose builder is supplied per call.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.P
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import kotlin.jvm.functions.Function5

class ExistVarBranchRelation(private val analysis: MayPointsToAnalysis) : Function5<ExpressionBuilder, S, V, C, P, RmlRelationExpression> {
    override fun invoke(builder: ExpressionBuilder,
                        s: S,
                        v: V,
                        c: C,
                        p: P): RmlRelationExpression {
        // The constructor order (builder, c, s, analysis, v, p) differs from this method's
        // parameter order. The comparison's own invoke parameters (v2, prev) are left for exist to
        // receive.
        return builder.exist(VarBranchComparisonRelation(builder, c, s, analysis, v, p))
    }
}
