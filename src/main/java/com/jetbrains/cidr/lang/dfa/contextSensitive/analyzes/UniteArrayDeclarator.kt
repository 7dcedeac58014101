/*
 * Builds the base case for an array-typed variable declared at s. The result pairs v1 with itself
 * and fixes g to the constant 0, so no earlier escape fact is needed.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlVariableComparisonExpr.AttributeBinOp.EQ
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ConstValue
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder
import kotlin.reflect.full.createInstance

/**
 * arrayTypeVariable(v1) ∧ declarator(s, v1) ∧ v1 = v2 ∧ g = 0.
 */
object UniteArrayDeclarator : (ExpressionBuilder, S, V, V, B) -> RmlRelationExpression {
    /**
     * The builder parameter is named unite here; it only supplies the scope in which * joins the
     * terms.
     */
    override fun invoke(
        unite: ExpressionBuilder,
        s: S,
        v1: V,
        v2: V,
        g: B
    ): RmlRelationExpression = with(unite) {
                // Equalities are expressed as comparison terms rather than relations. Comparing
                // v1.argument with v2.argument forces v2 to equal v1. g is compared with the
                // argument of a fresh B whose argument is set to ConstValue("0"). createInstance
                // requires B to have a constructor whose parameters are all optional, otherwise it
                // throws while the rule is being built.
                GlobalInput.arrayTypeVariable(v1) * GlobalInput.declarator(s, v1) * RmlVariableComparisonExpr(
            v1.argument, v2.argument, EQ
        ) * RmlVariableComparisonExpr(
            g.argument, B::class.createInstance().apply { argument = ConstValue("0") }.argument, EQ
        )
    }

}
