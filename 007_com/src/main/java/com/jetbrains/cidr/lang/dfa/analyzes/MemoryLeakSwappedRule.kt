/*
 * Mirror of MemoryLeakRule: MemoryLeakCombined gets param in its fourth argument and getSome() in
 * its fifth.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// Combined leak with any value in the last position.
internal class MemoryLeakSwappedRule(private val analysis: MemoryAllocationAnalysis) : (ExpressionBuilder, M, M, K, O) -> RmlRelationExpression {
    override fun invoke(assign: ExpressionBuilder, memoryAlloc: M, memoryLeak: M, callSite: K, param: O): RmlRelationExpression {
        return with(assign) {
            // As in MemoryLeakRule, memoryLeak and memoryAlloc are passed in reverse of the
            // parameter order.
            analysis.MemoryLeakCombined(memoryLeak, memoryAlloc, callSite, param, getSome())
        }
    }
}
