/*
 * A node usable as both a statement and an expression. It renders only its first Expression child,
 * the assigned value, with nothing added around it.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class AssignmentClause(prototype: PsiElement? = null) : CompositeNode(prototype), Statement, Expression {

  private val assignment: Expression?
        get() = firstChild()

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append(assignment)
  }

}
