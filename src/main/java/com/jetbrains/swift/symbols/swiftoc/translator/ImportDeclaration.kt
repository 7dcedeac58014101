/*
 * Writes an import statement as "import " followed by the first Identifier child.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ImportDeclaration(prototype: PsiElement? = null): CompositeNode(prototype) {
  private val importPath: Identifier get() = firstChild()

  override
  fun addCodeTo(builder: CodeBuilder) {
    builder.append("import ").append(importPath)
  }
}
