/*
 * Renders a tuple inside parentheses by appending all Expression children with ", " as the
 * separator, so children a and b give (a, b).
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class TupleExpression(prototype: PsiElement? = null) : CompositeNode(prototype), Expression {
    private val elements: List<Expression>
        get() = allChildren(Expression::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append("(").append(elements, ", ").append(")")
    }
}
