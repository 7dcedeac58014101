package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// inputVarMayBeAliased(m, n) holds when InputVarAliasedWithRecord(m, n, r) holds for some record type r.
@Suppress("LightClassUsage")
internal class InputVarMayBeAliased(private val extension: CppCallExtension) :
    (ExpressionBuilder, M, N) -> RmlRelationExpression {
    override fun invoke(assign: ExpressionBuilder, m: M, n: N): RmlRelationExpression = assign.run {
        // some drops the record type, so any record type that satisfies InputVarAliasedWithRecord
        // is enough.
        extension.InputVarAliasedWithRecord(m, n, some)
    }
}
