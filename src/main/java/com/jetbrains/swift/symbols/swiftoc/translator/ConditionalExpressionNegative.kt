/*
 * Wraps a ternary's negative branch and renders only its first Expression child, or nothing if
 * there is none.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ConditionalExpressionNegative(prototype: PsiElement? = null) : CompositeNode(prototype), Expression {
    private fun getExpression() = firstChild(Expression::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append(getExpression())
    }
}
