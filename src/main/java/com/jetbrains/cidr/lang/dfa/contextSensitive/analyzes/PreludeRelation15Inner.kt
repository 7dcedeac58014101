/*
 * Supplies the body used under PreludeRelation15's exist, combining a returnConstStmt relation and
 * an allocDispatcher relation with the builder's times.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class PreludeRelation15Inner(private val assign: ExpressionBuilder, private val s: S, private val k: K, private val c: C): Function1<C, RmlRelationExpression> {
    override fun invoke(insensitiveC: C): RmlRelationExpression {
        // The passed-in insensitiveC links the two relations, as the second argument of
        // returnConstStmt and the first of allocDispatcher, while the captured c stays the last
        // argument of allocDispatcher.
        return assign.times(assign.invoke(GlobalInput.returnConstStmt, s, insensitiveC), assign.invoke(GlobalInput.allocDispatcher, insensitiveC, k, c))
    }
}
