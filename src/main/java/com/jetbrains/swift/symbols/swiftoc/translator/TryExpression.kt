/*
 * Renders a try expression around its first Expression child and can stand as either an expression
 * or a statement.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class TryExpression(prototype: PsiElement? = null) : CompositeNode(prototype), Expression, Statement {
    var isOptional = false

    private val expression: Expression?
        get() = firstChild(Expression::class)

    override fun addCodeTo(builder: CodeBuilder) {
        // isOptional defaults to false and chooses the "try? " prefix over plain "try ".
        if (isOptional) {
            builder.append("try? ").append(expression)
        } else {
            builder.append("try ").append(expression)
        }
    }
}
