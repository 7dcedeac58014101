/*
 * Renders a Swift switch: "switch ", the first child as the subject expression, then the
 * SwitchCase children inside braces, separated by newlines.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class SwitchStatement(prototype: PsiElement? = null)
  : CompositeNode(prototype), Statement {
  private val expression: Expression
    get() = firstChild()
  private val cases : List<SwitchCase>
    get() = allChildren()

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append("switch ").append(expression, " ")
      .append("{\n")
      .append(cases, "\n")
      .append("\n}")
  }
}
