/*
 * An array literal node that renders its expression children in order, separated by ", " and
 * enclosed in square brackets, for example "[1, 2]".
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ArrayLiteral(prototype: PsiElement? = null) : CompositeNode(prototype), Expression {

  private val elements: List<Expression>
    get() = allChildren()

  override fun addCodeTo(builder: CodeBuilder) {
    builder
            .append("[")
            .append(elements, ", ")
            .append("]")
  }

}
