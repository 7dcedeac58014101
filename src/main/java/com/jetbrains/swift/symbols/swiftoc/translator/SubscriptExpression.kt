/*
 * Emits subscript syntax base[index]. The first Expression child is the base and the last
 * Expression child is the index.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class SubscriptExpression(prototype: PsiElement? = null) : CompositeNode(prototype), Expression {
  private val expression: Expression?
    get() = firstChild(Expression::class)
  private val index: Expression?
    get() = lastChild(Expression::class)

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append(expression).append("[").append(index).append("]")
  }
}
