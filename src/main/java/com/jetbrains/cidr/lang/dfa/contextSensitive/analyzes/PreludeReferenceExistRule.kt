/*
 * Existential body used by PreludeReferenceRule, with statement s and variable v fixed and ranging
 * over a candidate statement s1. Every factor must hold: s1 declares v, analysis.JumpTC links s1
 * to s, and s captures by reference by default.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class PreludeReferenceExistRule(private val builder: ExpressionBuilder, private val v: V, private val analysis: PreludeAnalysis, private val s: S) : (S) -> RmlRelationExpression {
    /**
     * The last factor also requires that v is read somewhere or used from an outer scope; some
     * leaves the other positions of read open, so any values there match.
     */
    override operator fun invoke(s1: S): RmlRelationExpression = with(builder) {
        (
            ((
                invoke(GlobalInput.declarator, s1, v) *
                invoke(analysis.JumpTC, s1, s)
            ) *
                invoke(GlobalInput.lambdaDefaultCaptureByRef, s)) *
            (
                invoke(GlobalInput.read, some, v, some) +
                invoke(GlobalInput.outerScopeVarUse, v)
            )
        )
    }
}
