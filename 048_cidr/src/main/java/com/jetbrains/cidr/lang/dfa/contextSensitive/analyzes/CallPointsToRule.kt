package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr.AttributeBinOp
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * The four cases are alternatives joined with +, while * inside a case requires every factor. Each
 * case is gated by its own GlobalInput condition on heap and bool.
 */
class CallPointsToRule(
    private val analysis: MayPointsToAnalysis
) : Function5<ExpressionBuilder, S, K, O, B, RmlRelationExpression> {
    /**
     * The non-equality cases ask only for one pair of differing contexts. So a variable or call
     * that points to several contexts can satisfy an equality case and a non-equality case at
     * once.
     */
    override operator fun invoke(
        assign: ExpressionBuilder,
        state: S,
        location: K,
        heap: O,
        bool: B
    ): RmlRelationExpression =
        with(assign) {
            // Equality-to-call case
            exist(EqualityToCallRule(assign, heap, bool, analysis, state, location)) +

                    // Non-equality-to-call case: the variable's points-to context
                    // must differ from the call's points-to context
                    exist { v: V, o: O ->
                        GlobalInput.nonEqualityToCallCondition(
                            heap,
                            bool,
                            v,
                            o
                        ) * exist { c1: C, c2: C ->
                            analysis.CumulativePT(state, location, v, c1) *
                                    analysis.CumulativeCallPT(o, c2) *
                                    !RmlVariableComparisonExpr(c1.argument, c2.argument, AttributeBinOp.EQ)
                        }
                    } + exist { c: C, o: O ->
                    // Equality-to-const case: the call points to the constant
                    GlobalInput.equalityToConstCallCondition(heap, bool, c, o) *
                            analysis.CumulativeCallPT(o, c)
                } + exist { c: C, o: O ->
                    // Non-equality-to-const case: the call points to some other context
                    GlobalInput.nonEqualityToConstCallCondition(heap, bool, c, o) *
                            exist { c1: C ->
                                analysis.CumulativeCallPT(o, c1) *
                                        !RmlVariableComparisonExpr(c1.argument, c.argument, AttributeBinOp.EQ)
                            }
                }
        }
}
