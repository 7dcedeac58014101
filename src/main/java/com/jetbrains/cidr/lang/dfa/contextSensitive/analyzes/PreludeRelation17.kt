/*
 * Builds the negation, through the builder's not, of the heapSensitiveConstant relation applied to
 * a single C value. It uses no exist and holds no captured state, so the object can be shared by
 * every caller.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

object PreludeRelation17: Function2<ExpressionBuilder, C, RmlRelationExpression> {
    override fun invoke(p1: ExpressionBuilder, p2: C): RmlRelationExpression {
        val assign = p1
        val c: C = p2

        return assign.not(assign.invoke(GlobalInput.heapSensitiveConstant, c))
    }
}
