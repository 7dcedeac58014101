/*
 * Builds the aliasingConsts relation that InitBlock assigns. Besides direct equality, constants
 * alias when binaryExpansion of k against the aliasingContext and trueValue constants holds and
 * AliasingPair finds aliased variables holding them.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.binaryExpansion
import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.K
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.rml.DfaConstants
import com.intellij.rml.dfa.rml.dsl.ast.AttributeBinOp
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import com.intellij.rml.dfa.rml.dsl.ast.RmlVariableComparisonExpr
import com.intellij.rml.dfa.rml.dsl.lang.ExpressionBuilder
import com.jetbrains.cidr.lang.dfa.attributes.OCDFAConstants

// Two constants alias when they are equal and not a local reference to a temporary object,
// or when the aliasing context is expanded and they are placeholders of aliased variables.
@Suppress("LightClassUsage")
internal class AliasingConsts(private val extension: CppCallExtension) :
    (ExpressionBuilder, K, C, C) -> RmlRelationExpression {
    /**
     * Kotlin precedence groups the body as (equality * negation) + (binaryExpansion * exist), so
     * the second case does not need c1 to equal c2.
     */
    override fun invoke(assign: ExpressionBuilder, k: K, c1: C, c2: C): RmlRelationExpression =
        assign.run {
            // The negation tests only c1 against localRefToTempObj, which suffices because c2
            // equals c1 in this branch.
            RmlVariableComparisonExpr(c1.argument, c2.argument, AttributeBinOp.EQ) *
                !RmlVariableComparisonExpr(
                    c1.argument,
                    _const(OCDFAConstants.localRefToTempObj.key, C::class).argument,
                    AttributeBinOp.EQ,
                ) +
                binaryExpansion(
                    k,
                    _const(DfaConstants.aliasingContext.key, N::class),
                    _const(DfaConstants.trueValue.key!!, B::class),
                ) *
                exist(AliasingPair(assign, c1, extension, c2))
        }
}
