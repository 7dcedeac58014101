/*
 * A catch clause rendered as "catch ", then the caught type with a space passed alongside it, then
 * the body code block taken from its children.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class CatchClause(prototype: PsiElement? = null) : CompositeNode(prototype) {

  val type: TypeElement?
        get() = firstChild()

  private val body: CodeBlock?
        get() = firstChild()

  override fun addCodeTo(builder: CodeBuilder) {
    builder
            .append("catch ")
            .append(type, " ")
            .append(body)
  }

}
