package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

/**
 * The assignment case beside PreludeRelation15Inner (return) and PreludeRelation16Inner (call
 * argument): v is assigned the constant insensitiveC at s, also through global statements, and the
 * allocation dispatcher maps it to c in context k.
 */
class PreludeRelation14Inner(
    private val assign: ExpressionBuilder,
    private val analysis: PreludeAnalysis,
    private val s: S,
    private val v: V,
    private val k: K,
    private val c: C
): Function1<C, RmlRelationExpression> {
    override fun invoke(insensitiveC: C): RmlRelationExpression {
        return assign.times(assign.invoke(analysis.AssignmentFromConstantWithGlobals, s, v, insensitiveC), assign.invoke(GlobalInput.allocDispatcher, insensitiveC, k, c))
    }
}
