/*
 * Builds the existential body used by UniteValueUsedOnExit, with method m and statement next as
 * the quantified variables while s, v and analysis stay fixed. All three facts must hold: s is an
 * exit statement of m, fieldFlow links next, v and m with its last position given as builder.some,
 * and ValueUsed already holds for next and v.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.M
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

// s exits method m, and v's value flows through a field into the statement next where it is used.
internal class ExitFieldFlow(
        private val builder: ExpressionBuilder,
        private val s: S,
        private val v: V,
        private val analysis : MayPointsToAnalysis) : Function2<
        @ParameterName(name = "m") M,
        @ParameterName(name = "next") S, RmlRelationExpression
        > {
    override operator fun invoke(m: M, next: S): RmlRelationExpression {
        // ValueUsed is read here while LoopBody also unites into it, so each pass can extend it
        // from uses found in earlier passes.
        return builder.times(
                builder.times(
                        builder.invoke(GlobalInput.exitStmt, m, s),
                        builder.invoke(fieldFlow, next, v, m, builder.some)),
                builder.invoke(analysis.ValueUsed, next, v))
    }
}
