/*
 * Builds one relation expression from a K and two C values by branching on a
 * substitutePlaceholders2 check that puts getUnknownConst() where c2 would go. If that check does
 * not hold, the same call is made with c2. Otherwise an EQ comparison ties c2's argument to c1's.
 */
package com.jetbrains.cidr.lang.dfa.analyzes

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.substitutePlaceholders2
import com.intellij.rml.dfa.rml.DfaConstants
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.intellij.rml.dfa.rml.getUnknownConst

internal object ArrayIndexOutOfBoundsAnalysisProgram2Lambda1 : Function4<ExpressionBuilder, K, C, C, RmlRelationExpression> {
    override fun invoke(assign: ExpressionBuilder, k: K, c1: C, c2: C): RmlRelationExpression = with(assign) {
        // The test and the Then branch differ only in their third argument, so a change to k, c1,
        // some or the constant in one call must be copied to the other. key!! throws
        // NullPointerException if the true constant has no key.
        If(!substitutePlaceholders2(
            k,
            c1,
            getUnknownConst(),
            some,
            _const(DfaConstants.trueValue.key!!, B::class)
        )) {
            substitutePlaceholders2(
                k,
                c1,
                c2,
                some,
                _const(DfaConstants.trueValue.key!!, B::class)
            )
        }.Else {
            // The placeholder resolves to the unknown constant: keep the value unchanged
            RmlVariableComparisonExpr(c2.argument, c1.argument, AttributeBinOp.EQ)
        }
    }
}
