/*
 * Mirrors AliasingPlaceholder1 for c2 and r2; its n is quantified separately, so it may differ
 * from the n found for c1.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelationsPredefined
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.R
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

@Suppress("LightClassUsage")
internal class AliasingPlaceholder2(
    private val assign: ExpressionBuilder,
    private val c2: C,
    private val extension: CppCallExtension,
    private val m: M,
    private val r2: R,
) : (N) -> RmlRelationExpression {
    override fun invoke(n: N): RmlRelationExpression = assign.run {
        // Same test as for c1: c2 is a placeholder value at n and InputVarAliasedWithRecord(m, n,
        // r2) holds.
        InputRelationsPredefined.placeholderValue(n, c2) * extension.InputVarAliasedWithRecord(m, n, r2)
    }
}
