/*
 * Collects Attribute children and writes them in order through the builder's list append, without
 * passing an explicit separator.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class Attributes(prototype: PsiElement? = null) : CompositeNode(prototype) {

  val attributes: List<Attribute>
        get() = allChildren()

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append(attributes)
  }

}
