/*
 * Builds the body that ConditionalJumpForAll quantifies over: s, v and c are captured, and the
 * quantified predecessor prev is the only argument.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class ConditionalJumpPrev(
        private val builder: ExpressionBuilder,
        private val s: S,
        private val v: V,
        private val c: C) : Function1<
        @ParameterName(name = "prev") S, RmlRelationExpression
        > {
    override operator fun invoke(prev: S): RmlRelationExpression {
        // Only a jump from prev to s creates an obligation, and the matching branch is searched by
        // an existential over o and b in ConditionalJumpBranch.
        return builder.implies(
                builder.invoke(jump, prev, s),
                builder.exist(ConditionalJumpBranch(builder = builder, prev = prev, v = v, c = c, s = s)))
    }
}
