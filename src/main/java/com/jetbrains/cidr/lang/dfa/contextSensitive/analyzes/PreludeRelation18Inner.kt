/*
 * Supplies the body for the exist in PreludeRelation18, taking the S value that exist passes in
 * and combining three terms with nested times.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.O
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.contextSensitive.input.V
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

class PreludeRelation18Inner(private val assign: ExpressionBuilder, private val o: O, private val v: V): Function1<S, RmlRelationExpression> {
    override fun invoke(s: S): RmlRelationExpression {
        // callExpression and the negated callExpressionSameReceiver take identical arguments, s,
        // assign.some and o, so an edit to one tuple must be mirrored in the other. The
        // memberField term on v is joined by the outer times.
        return assign.times(assign.times(assign.invoke(GlobalInput.callExpression, s, assign.some, o), assign.not(assign.invoke(GlobalInput.callExpressionSameReceiver, s, assign.some, o))), assign.invoke(GlobalInput.memberField, v))
    }
}
