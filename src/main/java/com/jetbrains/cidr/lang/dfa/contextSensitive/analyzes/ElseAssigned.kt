/*
 * Captures a fixed s and v and, once an ExpressionBuilder is passed in, yields the relation
 * expression that applies `assigned` to that pair.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class ElseAssigned(private val s: S, private val v: V) :
    (ExpressionBuilder) -> RmlRelationExpression {
    override fun invoke(builder: ExpressionBuilder): RmlRelationExpression {
        return builder(assigned, s, v)
    }
}
