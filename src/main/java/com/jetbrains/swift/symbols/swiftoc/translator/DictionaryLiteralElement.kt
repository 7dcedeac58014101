package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

/**
 * One `key: value` pair of a dictionary literal; the first child expression is the key, the second
 * the value.
 */
class DictionaryLiteralElement(prototype: PsiElement? = null) : CompositeNode(prototype), Expression {
  private val key: Expression?
    get() = allChildren(Expression::class).getOrNull(0)

  private val value: Expression?
    get() = allChildren(Expression::class).getOrNull(1)

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append(key).append(": ").append(value)
  }
}
