package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.R
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

//------------------------------------------------------------------------------
// Aliasing computation
//------------------------------------------------------------------------------

// InputVarAliasedWithRecord(m, n, r) holds when some variable dependent at n in the current function m
// is global or has a reference or pointer type with record type r.
@Suppress("LightClassUsage")
internal object InputVarAliasedRelation : (
ExpressionBuilder,
M,
N,
R,
) -> RmlRelationExpression {
    /**
     * Quantifies over v, so the relation holds for (m, n, r) when any single variable passes
     * VarDependentRelation. No variables dependent at n gives an empty result.
     */
    override fun invoke(assign: ExpressionBuilder, m: M, n: N, r: R): RmlRelationExpression =
        assign.exist(VarDependentRelation(assign, m, n, r))
}
