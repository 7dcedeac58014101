/*
 * Builds the formula that ConditionalJumpPrev quantifies over a condition o and branch b for one
 * predecessor prev of s. Three relation lookups must all hold: conditionStatement ties prev to o,
 * equalityToConstCondition ties o and b to v and c, and conditionalJump ties s, o and b, with its
 * first position filled by builder.some.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.B
import com.jetbrains.sourceglider.contextSensitive.input.C
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

// prev holds condition o comparing v with c, and its branch b jumps to s.
internal class ConditionalJumpBranch(
        private val builder: ExpressionBuilder,
        private val prev: S,
        private val v: V,
        private val c: C,
        private val s: S) : Function2<
        @ParameterName(name = "o") O,
        @ParameterName(name = "b") B, RmlRelationExpression
        > {
    override operator fun invoke(o: O, b: B): RmlRelationExpression {
        // The inner times pairs the two condition lookups before the outer times adds the jump, so
        // all three lookups share the same o and b.
        return builder.times(
                builder.times(
                        builder.invoke(GlobalInput.conditionStatement, prev, o),
                        builder.invoke(GlobalInput.equalityToConstCondition, o, b, v, c)),
                builder.invoke(GlobalInput.conditionalJump, builder.some, s, o, b))
    }
}
