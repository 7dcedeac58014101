/*
 * Gives the body that InputVarAliasedRelation quantifies over v, with m, n and r fixed by the
 * constructor.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.dependentVar
import com.intellij.rml.dfa.analyzes.input.InputRelations
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.R
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder

@Suppress("LightClassUsage")
internal class VarDependentRelation(
    private val assign: ExpressionBuilder,
    private val m: M,
    private val n: N,
    private val r: R,
) : (V) -> RmlRelationExpression {
    override fun invoke(v: V): RmlRelationExpression = assign.run {
        // All three factors must hold: m is the current function, v depends at n, and some type of
        // v passes VarTypeOfTemp.
        InputRelations.curFunction(m) * dependentVar(v, n) * exist(VarTypeOfTemp(assign, v, r))
    }
}
