/*
 * Renders a switch label: with no CaseItem children it prints "default:", otherwise "case "
 * followed by the items joined by ", " and a colon.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class SwitchLabel(prototype: PsiElement? = null)
  : CompositeNode(prototype) {
  val items: List<CaseItem>
    get() = allChildren()

  override fun addCodeTo(builder: CodeBuilder) {
    val items = items
    if (items.isEmpty()) {
      builder.append("default:")
    } else {
      builder.append("case ").append(items, ", ").append(":")
    }
  }
}
