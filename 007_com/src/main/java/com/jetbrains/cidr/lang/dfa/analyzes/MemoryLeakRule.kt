/*
 * Adapts MemoryLeakCombined into a five-parameter rule that fills its fourth argument with
 * getSome() and passes param in the fifth.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// Combined leak with any value in the fourth position.
internal class MemoryLeakRule(private val analysis: MemoryAllocationAnalysis) : (ExpressionBuilder, M, M, K, O) -> RmlRelationExpression {
    override fun invoke(assign: ExpressionBuilder, memoryAlloc: M, memoryLeak: M, callSite: K, param: O): RmlRelationExpression {
        return with(assign) {
            // memoryLeak goes first and memoryAlloc second, the reverse of this method's parameter
            // order, so callers pass the allocation before the leak.
            analysis.MemoryLeakCombined(memoryLeak, memoryAlloc, callSite, getSome(), param)
        }
    }
}
