/*
 * Holds a statement, a K value and a variable, and turns them into a function of a predecessor
 * statement, so the same rule can be applied to any predecessor.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.assigned
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.analyzes.jump
import com.intellij.rml.dfa.analyzes.reached
import com.intellij.rml.dfa.analyzes.uncontrolledVar
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput

// A reached predecessor released the variable, and the statement neither reassigns it nor leaves it uncontrolled.
internal class PreviousStateRule(
    private val assign: ExpressionBuilder,
    private val statement: S,
    private val param: K,
    private val lhs: V,
) :
    (S) -> RmlRelationExpression {
    override fun invoke(prev: S): RmlRelationExpression {
        return with(assign) {
            // jump links prev to statement and reached checks prev under param. The release fact
            // is taken at prev, and the two negated factors at statement drop it when lhs is
            // reassigned or uncontrolled there.
            jump(prev, statement)
                .times(reached(prev, param))
                .times(GlobalInput.memoryRelease(prev, lhs, getSome()))
                .times(assigned(statement, lhs).not())
                .times(uncontrolledVar(statement, lhs).not())
        }
    }
}
