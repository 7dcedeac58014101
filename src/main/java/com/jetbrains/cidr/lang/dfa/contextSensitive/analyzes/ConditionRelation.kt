/*
 * Builds the relation stating when a comparison condition `o` with outcome `b` holds at statement
 * `s` in context `k`. One case delegates to `ComparisonWithConstRule`. The other compares two
 * variables by their cumulative points-to values. Only the analysis is fixed at construction, and
 * the builder arrives with each call.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.P
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ConstValue
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import kotlin.reflect.full.createInstance

/**
 * Because it implements the five-argument function type, it can be used wherever a `(builder, s,
 * k, o, b)` relation is expected, like `ConditionSum` and `UniteConditionHolds`.
 */
class ConditionRelation(private val analysis: MayPointsToAnalysis): (ExpressionBuilder, S, K, O, B) -> RmlRelationExpression {
    /**
     * The rule for `v1`, `v2`, `p`, `c1` and `c2` is as follows. If `c1` or `c2` is an integer
     * constant, `c1.compare(c2, p)` must hold. If neither is, the implication places no comparison
     * constraint on the row. For example, if `c1` is an integer constant, `p` must order `c1`
     * against `c2`.
     */
    override fun invoke(builder: ExpressionBuilder, s: S, k: K, o: O, b: B): RmlRelationExpression {
        // `with(builder)` brings `exist` and the other builder members used below into scope. A
        // fresh `C` carrying the "unknown const" value is created for each inequality test.
        return with(builder) {
            // Union of two cases: ComparisonWithConstRule, with its free variables bound by exist, or a
            // comparison of v1 and v2 under p whose cumulative points-to values c1 and c2 are both
            // not the "unknown const" value.
            exist(ComparisonWithConstRule(builder, o, b, analysis, s, k)) +
                    exist { v1: V, v2: V, p: P ->
                        exist { c1: C, c2: C ->
                            (GlobalInput.comparisonWithVarCondition(o, b, v1, v2, p) * analysis.CumulativePT(s, k, v1, c1)
                                    * analysis.CumulativePT(s, k, v2, c2)
                                    // both compared values must be known constants
                                    * !RmlVariableComparisonExpr(
                                        c1.argument,
                                        C::class.createInstance().also { it.argument = ConstValue("unknown const") }.argument,
                                        RmlVariableComparisonExpr.AttributeBinOp.EQ
                                    )
                                    * !RmlVariableComparisonExpr(
                                        c2.argument,
                                        C::class.createInstance().also { it.argument = ConstValue("unknown const") }.argument,
                                        RmlVariableComparisonExpr.AttributeBinOp.EQ
                                    )
                                    * (GlobalInput.integerConstant(c1) +
                                            GlobalInput.integerConstant(c2)).implies(c1.compare(c2, p))
                                    )
                        }
                    }
        }
    }
}
