/*
 * Writes the first Expression child unchanged and adds no "=" or spacing itself.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class Initializer(prototype: PsiElement? = null)
    : CompositeNode(prototype) {
  private val initializer: Expression get() = firstChild()

  override
  fun addCodeTo(builder: CodeBuilder) {
    builder.append(initializer)
  }
}
