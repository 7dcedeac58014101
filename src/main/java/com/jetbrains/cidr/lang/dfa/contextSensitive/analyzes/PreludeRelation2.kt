/*
 * Builds a relation over s, k, v and o as the plus of a nonInitializedDeclarator term and a term
 * under exist whose body PreludeRelation2Inner supplies. k is unused by the first term and only
 * reaches the inner function.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.K
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

object PreludeRelation2: Function5<ExpressionBuilder, S, K, V, O, RmlRelationExpression> {
    override fun invoke(p1: ExpressionBuilder, p2: S, p3: K, p4: V, p5: O): RmlRelationExpression {
        val assign = p1
        val s: S = p2
        val k: K = p3
        val v: V = p4
        val o: O = p5

        // The inner function receives s, k, v, o in parameter order. The outer o is captured there
        // and must stay distinct from the O value that exist binds.
        return assign.plus(assign.invoke(GlobalInput.nonInitializedDeclarator, s, v, o), assign.exist(PreludeRelation2Inner(assign, s, k, v, o)))
    }
}
