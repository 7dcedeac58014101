package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr.AttributeBinOp
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

@Suppress("LocalVariableName")
internal class CallPointsToRule(private val analysis: MayPointsToAnalysis) :
    Function3<ExpressionBuilder, M, C, RmlRelationExpression> {
    /**
     * The exist clause requires at least one reached start, so an unreached m can't satisfy the
     * forAll by default.
     */
    override fun invoke(builder: ExpressionBuilder, m: M, c: C): RmlRelationExpression = with(builder) {
        (exist { s: S, k: K -> analysis.StartStmt2(m, some, s, k) * Reached(s, k) } *
                forAll { s: S, k: K, o: O ->
                    analysis.StartStmt2(m, o, s, k) * Reached(s, k) implies
                            (CallPT(o, c) *
                                    forAll { c2: C ->
                                        CallPT(o, c2) implies
                                                // Every call target of o must share c's argument, so
                                                // c is the only target for each reached start.
                                                RmlVariableComparisonExpr(c.argument, c2.argument, AttributeBinOp.EQ)
                                    })
                }) *
                exist { s: S, o: O ->
                    FunctionStatement(m, o, s) *
                            (GlobalInput.returnVarStmt(s, some, some) +
                                    GlobalInput.returnCallStmt(s, some) +
                                    GlobalInput.returnConditionStmt(s, some) +
                                    (GlobalInput.returnConstStmt(s, some) *
                                            exist { s2: S ->
                                                !RmlVariableComparisonExpr(s.argument, s2.argument, AttributeBinOp.EQ) *
                                                        (FunctionStatement(m, o, s2) * GlobalInput.returnConstStmt(s2, some))
                                            }))
                }
    }
}
