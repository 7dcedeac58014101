/*
 * Works like ElseAssigned but targets `assignedRecursive`: it captures s and v, and applies the
 * ExpressionBuilder given at invoke to `assignedRecursive` with that pair.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class IfAssignedRecursive(private val s: S, private val v: V) :
    (ExpressionBuilder) -> RmlRelationExpression {
    override fun invoke(builder: ExpressionBuilder): RmlRelationExpression {
        return builder(assignedRecursive, s, v)
    }
}
