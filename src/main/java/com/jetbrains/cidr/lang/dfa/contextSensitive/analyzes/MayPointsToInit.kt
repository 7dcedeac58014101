/*
 * Fills a statement block with the starting assignments for the given analysis. reached and
 * CumulativeReached both start from ReachedUnconditionally, and CumulativePT starts as ConstFalse.
 * The two comparison-with-constant relations are defined from the analysis's branch relations.
 * invoke only issues assign calls on the block it receives.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.P
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr.AttributeBinOp
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ConstFalse
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ConstValue
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.StatementBlockBuilder
import kotlin.reflect.full.createInstance

class MayPointsToInit(private val analysis: MayPointsToAnalysis) : (StatementBlockBuilder) -> Unit {
    override fun invoke(block: StatementBlockBuilder) {
        with(block) {
            // reached comes from the block scope rather than from analysis, yet it gets the same
            // value as CumulativeReached on the next line.
            assign(reached) { s: S, k: K -> analysis.ReachedUnconditionally(s, k) }
            assign(analysis.CumulativeReached) { s: S, k: K -> analysis.ReachedUnconditionally(s, k) }
            // ConstFalse receives all four lambda parameters, which matches the arity of
            // CumulativePT.
            assign(analysis.CumulativePT) { s: S, k: K, v: V, c: C -> ConstFalse(s, k, v, c) }
            // exist quantifies over prev, and jump(prev, s) is required together with
            // ComparisonWithConstBranch on s itself.
            assign(analysis.ComparisonWithConstNode) { s: S, v: V, c: C, p: P ->
                exist { prev: S ->
                    jump(prev, s) * analysis.ComparisonWithConstBranch(s, v, c, p)
                }
            }
            // Either the constant is the unknown one, or the node has no comparison branch at all
            assign(analysis.ComparisonWithConstNodeFilter) { s: S, v: V, c: C ->
                val unknownConst = C::class.createInstance()
                // createInstance needs a constructor that can be called without arguments and
                // throws otherwise. A fresh C is built on each evaluation of this lambda, and its
                // only use is to carry the ConstValue compared against c.argument.
                unknownConst.argument = ConstValue("unknown const")
                RmlVariableComparisonExpr(c.argument, unknownConst.argument, AttributeBinOp.EQ) +
                    !(analysis.ComparisonWithVarBranch(s, v, some, some) +
                        analysis.ComparisonWithConstBranch(s, v, some, some))
            }
        }
    }
}
