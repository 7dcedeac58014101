/*
 * Base for cast expression nodes that exposes the operand and the target type as first matching
 * children, and leaves rendering to subclasses.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

abstract class TypeCastingExpression(prototype: PsiElement? = null) : CompositeNode(prototype), Expression {
    val expression: Expression?
        get() = firstChild(Expression::class)

    val type: TypeElement?
        get() = firstChild(TypeElement::class)
}
