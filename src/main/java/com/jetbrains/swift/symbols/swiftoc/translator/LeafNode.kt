/*
 * Base class for nodes without children; each one writes its constructor text exactly, with no
 * spacing added.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

abstract class LeafNode(val text: String, prototype: PsiElement? = null)
    : NodeImpl(prototype) {
  override
  fun addCodeTo(builder: CodeBuilder) {
    builder.append(this.text)
  }
}
