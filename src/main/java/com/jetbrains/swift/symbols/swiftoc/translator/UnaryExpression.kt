/*
 * Renders a unary operation as its first Operator child directly followed by its first Expression
 * child, so negating x renders as -x.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class UnaryExpression(prototype: PsiElement? = null) : CompositeNode(prototype), Expression {
    private val operator: Operator?
        get() = firstChild(Operator::class)

    private val operand: Expression?
        get() = firstChild(Expression::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append(operator).append(operand)
    }
}
