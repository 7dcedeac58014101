package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

/**
 * The else part of an if statement: a code block, or a nested if statement for an "else if" chain.
 */
class ElseClause(prototype: PsiElement? = null) : CompositeNode(prototype) {
  private val body: Node? get() = children.firstOrNull()

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append("else ").append(body)
  }
}
