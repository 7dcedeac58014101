/*
 * Renders a ternary as "condition ? positive : negative", taking the first child of each part's
 * class.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ConditionalExpression(prototype: PsiElement? = null) : CompositeNode(prototype), Expression {
    private fun getCondition() = firstChild(ExpressionCondition::class)
    private fun getPositiveExpression() = firstChild(ConditionalExpressionPositive::class)
    private fun getNegativeExpression() = firstChild(ConditionalExpressionNegative::class)

    override fun addCodeTo(builder: CodeBuilder) {
        // A missing part is skipped together with its separator; without a condition, the text
        // starts at the positive branch.
        builder.append(getCondition(), " ? ").append(getPositiveExpression(), " : ").append(getNegativeExpression())
    }
}
