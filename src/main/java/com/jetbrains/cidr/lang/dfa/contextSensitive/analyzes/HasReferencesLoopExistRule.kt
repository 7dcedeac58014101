/*
 * Existential body for HasReferencesLoopRule. With s and v fixed, a predecessor prev qualifies
 * when jump leads from prev to s and prev already has v in hasReferences.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class HasReferencesLoopExistRule(private val builder: ExpressionBuilder, private val s: S, private val v: V) : (S) -> RmlRelationExpression {
    override operator fun invoke(prev: S): RmlRelationExpression = with(builder) {
        // For example, given hasReferences(a, x) and jump(a, b), prev = a makes this hold for s =
        // b and v = x.
        invoke(jump, prev, s) * invoke(hasReferences, prev, v)
    }
}
