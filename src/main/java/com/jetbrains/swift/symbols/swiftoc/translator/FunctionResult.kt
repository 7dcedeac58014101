/*
 * Writes "-> " and the result type only when a TypeElement child exists; otherwise nothing is
 * written, so the func line has no arrow.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class FunctionResult(prototype: PsiElement? = null)
    : CompositeNode(prototype) {
  private val result: TypeElement? get() = firstChild()

  override
  fun addCodeTo(builder: CodeBuilder) {
    if (result != null) {
      builder.append("-> ").append(result)
    }
  }
}
