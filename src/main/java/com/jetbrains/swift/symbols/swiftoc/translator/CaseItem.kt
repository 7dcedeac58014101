/*
 * A case item node that writes only its first Expression child through the builder, with no prefix
 * or punctuation.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class CaseItem(prototype: PsiElement? = null) : CompositeNode(prototype) {

  private val item: Expression?
        get() = firstChild()

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append(item)
  }

}
