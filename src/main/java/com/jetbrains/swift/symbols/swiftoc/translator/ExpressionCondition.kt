/*
 * Writes a condition as Swift text by appending its first Expression child unchanged to the
 * builder.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ExpressionCondition(prototype: PsiElement? = null)
    : CompositeNode(prototype) {
  private val condition: Expression get() = firstChild()

  override
  fun addCodeTo(builder: CodeBuilder) {
    builder.append(condition)
  }
}
