/*
 * Builds the assign rule as a single existential expression whose body
 * CppInputAnalysisProgramAssignExist supplies.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

internal object CppInputAnalysisProgramAssign : (ExpressionBuilder, S, M, O) -> RmlRelationExpression {
    /**
     * The argument order changes here: m1 is passed after o to the Exist builder.
     */
    override fun invoke(assign: ExpressionBuilder, s: S, m1: M, o: O): RmlRelationExpression =
        assign.exist(CppInputAnalysisProgramAssignExist(assign, s, o, m1))
}
