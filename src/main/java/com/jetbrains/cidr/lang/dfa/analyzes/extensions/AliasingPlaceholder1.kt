/*
 * Inner existential for c1 in AliasingPair, ranging over n while m and r1 stay fixed.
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
internal class AliasingPlaceholder1(
    private val assign: ExpressionBuilder,
    private val c1: C,
    private val extension: CppCallExtension,
    private val m: M,
    private val r1: R,
) : (N) -> RmlRelationExpression {
    override fun invoke(n: N): RmlRelationExpression = assign.run {
        // At that n, c1 must be a placeholder value and InputVarAliasedWithRecord(m, n, r1) must
        // hold, linking the constant to an aliased variable.
        InputRelationsPredefined.placeholderValue(n, c1) * extension.InputVarAliasedWithRecord(m, n, r1)
    }
}
