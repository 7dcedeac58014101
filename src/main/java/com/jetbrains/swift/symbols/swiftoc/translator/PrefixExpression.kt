/*
 * Renders the first Operator child before the first Expression child, as in -x, usable as an
 * expression or a statement.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class PrefixExpression(prototype: PsiElement? = null) : CompositeNode(prototype), Expression, Statement {
    private val expression get() = firstChild(Expression::class)
    private val op get() = firstChild(Operator::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append(op).append(expression)
    }
}
