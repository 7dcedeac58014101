/*
 * Wraps one generic argument in angle brackets, using whichever TypeElement or Expression child
 * comes first among the children.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class GenericArgument(prototype: PsiElement? = null)
    : CompositeNode(prototype), Expression {
  private val argument: Node?
    get() =
      children.firstOrNull {
        it is TypeElement || it is Expression
      }

  override
  fun addCodeTo(builder: CodeBuilder) {
    builder.append("<").append(argument).append(">")
  }
}
