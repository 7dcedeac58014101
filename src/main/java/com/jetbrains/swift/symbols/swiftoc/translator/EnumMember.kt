package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

/**
 * `case name` or `case name = value`: the identifier child is the name, a further expression child
 * the raw value.
 */
class EnumMember(prototype: PsiElement? = null) : CompositeNode(prototype), Statement {
  private val name: Identifier?
    get() = firstChild(Identifier::class)

  private val value: Expression?
    get() = allChildren(Expression::class).firstOrNull { it !== name }

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append("case ").append(name)
    if (value != null) {
      builder.append(" = ").append(value)
    }
  }
}
