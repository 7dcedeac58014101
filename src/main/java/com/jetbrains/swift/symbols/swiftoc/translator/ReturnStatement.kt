/*
 * Emits a return statement: the text "return " followed by the node's first Expression child.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ReturnStatement(prototype: PsiElement? = null) : CompositeNode(prototype), Statement {
  val value: Expression?
    get() = firstChild(Expression::class)

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append("return ").append(value)
  }
}
