/*
 * Renders one switch case: its first child as the label, then its Statement children, each
 * separated by a newline.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class SwitchCase(prototype: PsiElement? = null)
  : CompositeNode(prototype) {
  private val label : SwitchLabel get() = firstChild()
  private val body : List<Statement> get() = allChildren()

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append(label, "\n")
      .append(body, "\n")
  }
}
