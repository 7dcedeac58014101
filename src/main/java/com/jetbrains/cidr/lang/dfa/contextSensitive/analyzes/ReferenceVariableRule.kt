/*
 * Builds a relational rule over the variable v and the context c for the points-to analysis passed
 * in. Its only member, invoke, returns that rule as an expression, using the analysis only for
 * StartStmt2.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.N
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

@Suppress("LocalVariableName")
internal class ReferenceVariableRule(private val analysis: MayPointsToAnalysis) :
    Function3<ExpressionBuilder, V, C, RmlRelationExpression> {
    /**
     * Runs inside the builder's scope, so exist, forAll, reached and implies come from builder and
     * only construct the expression.
     */
    override fun invoke(builder: ExpressionBuilder, v: V, c: C): RmlRelationExpression = with(builder) {
        // v must not be a referenceTypeVariable and must be a parameter of some m with a Caller_.
        // Every s and k that StartStmt2 links to m and that are reached must then satisfy
        // incomingPTAll and EventuallyAssignsCall, with the quantified value passed twice.
        !GlobalInput.referenceTypeVariable(v) *
                exist { m: M, n: N ->
                    GlobalInput.parameter(m, n, v, some) *
                            exist { Caller_(m) } * forAll { s: S, k: K ->
                        analysis.StartStmt2(m, some, s, k) * reached(s, k) implies (incomingPTAll(
                            s,
                            k,
                            v,
                            c
                        ) * forAll { EventuallyAssignsCall(v, c, it, it) })
                    }
                }

    }
}
