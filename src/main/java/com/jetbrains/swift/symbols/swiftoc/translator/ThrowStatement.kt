/*
 * Renders a throw statement as the text "throw " followed by the code of its first Expression
 * child.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ThrowStatement(prototype: PsiElement? = null) : CompositeNode(prototype), Statement {
    private val exception: Expression?
        get() = firstChild(Expression::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append("throw ").append(exception)
    }
}
