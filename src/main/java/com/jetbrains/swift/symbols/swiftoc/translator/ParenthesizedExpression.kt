/*
 * Renders the first Expression child wrapped in parentheses, and is itself an Expression, so it
 * can nest.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ParenthesizedExpression(prototype: PsiElement? = null) : CompositeNode(prototype), Expression {
    private val expression get() = firstChild(Expression::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append("(").append(expression, ")")
    }
}
