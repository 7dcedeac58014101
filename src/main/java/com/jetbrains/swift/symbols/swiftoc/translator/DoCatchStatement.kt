/*
 * Emits Swift `do`, then the body block, then any catch clauses separated by single spaces.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

/**
 * `do { ... } catch ... { ... }`: the body block, then its catch clauses.
 */
class DoCatchStatement(prototype: PsiElement? = null) : CompositeNode(prototype), Statement {
  private val body: CodeBlock?
    get() = firstChild(CodeBlock::class)

  private val catchClauses: List<CatchClause>
    get() = allChildren(CatchClause::class)

  override fun addCodeTo(builder: CodeBuilder) {
    // A missing body is replaced by a new CodeBlock rather than leaving `do` with nothing after
    // it.
    builder.append("do ").append(body ?: CodeBlock())
    if (catchClauses.isNotEmpty()) {
      builder.append(" ").append(catchClauses, " ")
    }
  }
}
