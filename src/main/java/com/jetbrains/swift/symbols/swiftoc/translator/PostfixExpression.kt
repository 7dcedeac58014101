/*
 * Renders the first Expression child followed by the first Operator child, as in i++, and can also
 * stand as a statement.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class PostfixExpression(prototype: PsiElement? = null) : CompositeNode(prototype), Expression, Statement {
    private val expression get() = firstChild(Expression::class)
    private val op get() = firstChild(Operator::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append(expression).append(op)
    }
}
