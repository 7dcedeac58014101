/*
 * Writes a Swift loop as "for <identifier> in <collection> <body>", looking up each part among the
 * children on every call.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ForInStatement(prototype: PsiElement? = null)
    : CompositeNode(prototype), Statement {
  private val identifier: Expression get() = firstChild()
  private val collection: Expression get() = lastChild()
  private val body: CodeBlock get() = lastChild()

  override
  fun addCodeTo(builder: CodeBuilder) {
    // The second argument to append supplies the text after each part, which gives the spaces
    // around "in" and before the body.
    builder
        .append("for ").append(identifier, " in ")
        .append(collection, " ")
        .append(body)
  }
}
