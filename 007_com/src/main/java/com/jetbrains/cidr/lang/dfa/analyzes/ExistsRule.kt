/*
 * Builds an existential relation over one memory value and two objects for a given context
 * constant, using the analysis's CallPTMemory relation for both objects.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// Holds when the same memory is reached through two different objects in the given context.
internal class ExistsRule(private val analysis: MemoryAllocationAnalysis) : (ExpressionBuilder, C) -> RmlRelationExpression {
    override fun invoke(assign: ExpressionBuilder, const: C): RmlRelationExpression {
        return assign.exist { memory: M, o1: O, o2: O ->
            with(assign) {
                // Both factors use the same memory and constant, so o1 and o2 must each reach that
                // one memory under the same context.
                val expression = analysis.CallPTMemory(memory, o1, const)
                    .times(analysis.CallPTMemory(memory, o2, const))
                // The negated equality excludes pairs whose arguments match, so an object paired
                // with itself never satisfies the rule.
                expression.times(
                    RmlVariableComparisonExpr(o1.argument, o2.argument, AttributeBinOp.EQ).not()
                )
            }
        }
    }
}
