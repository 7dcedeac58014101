/*
 * Writes "if <condition> <then> " followed by the else clause; the else clause is nullable because
 * it may be absent.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class IfStatement(prototype: PsiElement? = null)
    : CompositeNode(prototype), Statement {

  private val condition: ConditionClause get() = firstChild()
  private val thenBody: CodeBlock get() = firstChild()
  private val elseClause: ElseClause? get() = firstChild()

  override
  fun addCodeTo(builder: CodeBuilder) {
    builder.append("if ")
        .append(condition, " ")
        .append(thenBody, " ")
        .append(elseClause)
  }
}
