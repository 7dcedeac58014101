/*
 * An argument node rendered as "name: value", for example "x: 1". When the name is missing or
 * empty it renders just the value, and a missing value renders as empty text.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class Argument(prototype: PsiElement? = null) : CompositeNode(prototype) {

  val name: Identifier?
    get() = firstChild()

  val value: Expression?
    get() = lastChild()

  override fun addCodeTo(builder: CodeBuilder) {
    val name = name?.code ?: ""
    val value = value?.code ?: ""

    if (name.count() > 0) builder.append("$name: $value")
    else builder.append(value)
  }

}
