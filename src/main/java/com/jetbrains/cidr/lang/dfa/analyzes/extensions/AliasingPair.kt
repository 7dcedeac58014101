/*
 * Supplies the body AliasingConsts quantifies over m, r1 and r2; c1 and c2 come fixed from the
 * constructor, and extension is forwarded to both placeholder searches.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.R
import com.intellij.rml.dfa.analyzes.subtypeTC
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

// Both placeholders belong to aliased variables whose record types are related by subtyping.
@Suppress("LightClassUsage")
internal class AliasingPair(
    private val assign: ExpressionBuilder,
    private val c1: C,
    private val extension: CppCallExtension,
    private val c2: C,
) : (M, R, R) -> RmlRelationExpression {
    override fun invoke(m: M, r1: R, r2: R): RmlRelationExpression = assign.run {
        // m must be the current function for both placeholders, and subtypeTC is checked in both
        // directions, so swapping r1 and r2 gives the same result.
        InputRelations.curFunction(m) *
            exist(AliasingPlaceholder1(assign, c1, extension, m, r1)) *
            exist(AliasingPlaceholder2(assign, c2, extension, m, r2)) *
            (subtypeTC(r1, r2) + subtypeTC(r2, r1))
    }
}
