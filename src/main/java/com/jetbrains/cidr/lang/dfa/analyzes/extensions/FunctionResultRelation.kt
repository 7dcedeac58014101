package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.extensions.functionResultPT
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.possibleValues
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.Any
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

// Keeps functionResultPT(m, k, c) for the current function m and, when m is a virtual method,
// lets the result c of any call site k be any possible value.
@Suppress("LightClassUsage")
internal object FunctionResultRelation : (ExpressionBuilder, M, K, C) -> RmlRelationExpression {
    override fun invoke(assign: ExpressionBuilder, m: M, k: K, c: C): RmlRelationExpression = assign.run {
        // Both terms are limited to the current function. The first keeps the existing
        // functionResultPT tuples. For a virtual method, Any(k) leaves the call site free, so
        // every possible value of c is admitted.
        InputRelations.curFunction(m) * functionResultPT(m, k, c) +
            InputRelations.curFunction(m) * GlobalInputGlobal.virtualMethod(m) * Any(k) * possibleValues(c)
    }
}
