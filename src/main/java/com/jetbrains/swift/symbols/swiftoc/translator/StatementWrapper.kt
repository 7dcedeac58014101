/*
 * Node that emits nothing of its own and passes its output on to its first Statement child.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class StatementWrapper(prototype: PsiElement? = null) : CompositeNode(prototype), Statement {
  private val statement: Statement?
    get() = firstChild(Statement::class)

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append(statement)
  }
}
