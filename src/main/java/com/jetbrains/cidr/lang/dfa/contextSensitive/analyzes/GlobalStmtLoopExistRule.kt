/*
 * Gives the body of the existential in GlobalStmtLoopRule. With the target statement s1 fixed, a
 * candidate s2 qualifies when s2 is already in GlobalStmtWithJumps and
 * GlobalInput.unconditionalJump leads from s2 to s1.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class GlobalStmtLoopExistRule(private val builder: ExpressionBuilder, private val analysis: PreludeAnalysis, private val s1: S) : (S) -> RmlRelationExpression {
    override operator fun invoke(s2: S): RmlRelationExpression = with(builder) {
        // The * makes both relations hold for the same s2.
        invoke(analysis.GlobalStmtWithJumps, s2) * invoke(GlobalInput.unconditionalJump, s2, s1)
    }
}
