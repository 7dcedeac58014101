/*
 * Supplies the else branch of AssignRelation: a constant-false relation over the given heap object
 * and context, so nothing is derived for them when GlobalMode does not hold.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ConstFalse
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class FalseRelation(private val heap: O, private val context: C) : (ExpressionBuilder) -> RmlRelationExpression {
  override fun invoke(builder: ExpressionBuilder): RmlRelationExpression =
    builder.run { ConstFalse(heap, context) }
}
