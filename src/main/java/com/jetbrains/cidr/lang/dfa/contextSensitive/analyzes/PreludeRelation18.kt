/*
 * Builds a relation over o and v as the plus of two alternatives: an inline pairing of
 * externalCall on o with privateField on v, and a term under exist whose body
 * PreludeRelation18Inner supplies.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

object PreludeRelation18: Function3<ExpressionBuilder, O, V, RmlRelationExpression> {
    override fun invoke(p1: ExpressionBuilder, p2: O, p3: V): RmlRelationExpression {
        val assign = p1
        val o: O = p2
        val v: V = p3

        // Both alternatives use the same o and v, and the inner function receives them in that
        // order.
        return assign.plus(assign.times(assign.invoke(GlobalInput.externalCall, o), assign.invoke(GlobalInput.privateField, v)), assign.exist(PreludeRelation18Inner(assign, o, v)))
    }
}
