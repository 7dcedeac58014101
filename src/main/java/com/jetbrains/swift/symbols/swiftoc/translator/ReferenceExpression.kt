/*
 * Renders a reference as its first Expression child followed directly by its first GenericArgument
 * child, usable as an expression or a statement.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ReferenceExpression(prototype: PsiElement? = null) : CompositeNode(prototype), Expression, Statement {
    private val reference get() = firstChild(Expression::class)
    private val genericArgument get() = firstChild(GenericArgument::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append(reference).append(genericArgument)
    }
}
