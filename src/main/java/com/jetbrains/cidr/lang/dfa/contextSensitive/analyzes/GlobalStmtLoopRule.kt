/*
 * Builds the loop relation for GlobalStmtWithJumps: s1 is included when some s2 satisfies
 * GlobalStmtLoopExistRule, so if a is included and jumps unconditionally to b, then b is included
 * too.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes

import com.jetbrains.sourceglider.contextSensitive.input.S
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlRelationExpression
import com.jetbrains.sourceglider.scripts.rml.dsl.lang.ExpressionBuilder

internal class GlobalStmtLoopRule(private val analysis: PreludeAnalysis) : (ExpressionBuilder, S) -> RmlRelationExpression {
    override operator fun invoke(builder: ExpressionBuilder, s1: S): RmlRelationExpression = with(builder) {
        exist(GlobalStmtLoopExistRule(builder, analysis, s1))
    }
}
