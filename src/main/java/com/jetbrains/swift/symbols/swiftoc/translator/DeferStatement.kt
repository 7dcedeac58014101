package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

/**
 * `defer { ... }`: the block runs when the enclosing scope exits.
 */
class DeferStatement(prototype: PsiElement? = null) : CompositeNode(prototype), Statement {
  private val body: CodeBlock?
    get() = firstChild(CodeBlock::class)

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append("defer ").append(body ?: CodeBlock())
  }
}
