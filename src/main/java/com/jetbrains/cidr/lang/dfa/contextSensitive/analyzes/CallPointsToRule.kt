/*
 * Builds relation expressions with the ExpressionBuilder DSL that decide points-to facts for
 * calls, in two forms chosen by arity. The five-argument form joins four alternatives with +. One
 * alternative comes from EqualityToCallStep. The other three pair GlobalInput call conditions with
 * the analysis relations CumulativePT and CumulativeCallPT. The three-argument form conjoins a
 * reached-start check, a uniqueness check on callPT and a check on the function's return
 * statements. Contexts are compared only through their argument attribute.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr.AttributeBinOp
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * Implements both Function5 and Function3, so one instance fits either function shape; its only
 * state is analysis, whose relations both invoke methods read.
 */
class CallPointsToRule(
    private val analysis: MayPointsToAnalysis
) : Function5<ExpressionBuilder, S, K, O, B, RmlRelationExpression>,
    Function3<ExpressionBuilder, M, C, RmlRelationExpression> {
    /**
     * In the two non-equality cases, contexts count as different when their argument attributes
     * differ. For example, v cumulatively pointing to c1 while the call o points to c2 with an
     * unequal argument satisfies the second alternative. EqualityToCallStep receives every
     * parameter plus analysis and builds its clause itself.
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
            exist(EqualityToCallStep(assign, heap, bool, analysis, state, location)) +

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

    /**
     * Holds for m and c only when some start statement of m is reached, every reached start
     * statement links to an o whose callPT is c, and m has a qualifying return. A return of a
     * constant qualifies only alongside a second return-const statement of m with a different
     * argument.
     */
    override fun invoke(builder: ExpressionBuilder, m: M, c: C): RmlRelationExpression = with(builder) {
        (exist { s: S, k: K -> analysis.StartStmt2(m, some, s, k) * reached(s, k) } *
                forAll { s: S, k: K, o: O ->
                    analysis.StartStmt2(m, o, s, k) * reached(s, k) implies
                            (callPT(o, c) *
                                    forAll { c2: C ->
                                        callPT(o, c2) implies
                                                // This inner forAll makes c the only callPT context
                                                // for o, up to argument equality. If o also reaches
                                                // a c2 with a different argument, the implication
                                                // fails for that c.
                                                RmlVariableComparisonExpr(c.argument, c2.argument, AttributeBinOp.EQ)
                                    })
                }) *
                exist { s: S, o: O ->
                    functionStatement(m, o, s) *
                            (GlobalInput.returnVarStmt(s, some, some) +
                                    GlobalInput.returnCallStmt(s, some) +
                                    GlobalInput.returnConditionStmt(s, some) +
                                    (GlobalInput.returnConstStmt(s, some) *
                                            exist { s2: S ->
                                                !RmlVariableComparisonExpr(s.argument, s2.argument, AttributeBinOp.EQ) *
                                                        (functionStatement(m, o, s2) * GlobalInput.returnConstStmt(s2, some))
                                            }))
                }
    }
}
