/*
 * Supplies the body used under PreludeRelation16's exist, combining a callConstArgument relation
 * and an allocDispatcher relation with times through a shared C value.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.N
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class PreludeRelation16Inner(private val assign: ExpressionBuilder, private val s: S, private val o: O, private val n: N, private val k: K, private val c: C): Function1<C, RmlRelationExpression> {
    override fun invoke(insensitiveC: C): RmlRelationExpression {
        // The passed-in insensitiveC is the last argument of callConstArgument and the first of
        // allocDispatcher, while the captured c stays last in allocDispatcher. Swapping the two C
        // values would change which relation each one constrains.
        return assign.times(assign.invoke(GlobalInput.callConstArgument, s, o, n, insensitiveC), assign.invoke(GlobalInput.allocDispatcher, insensitiveC, k, c))
    }
}
