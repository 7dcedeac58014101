/*
 * Module symbol for a package source module whose definition is its root directory when one is
 * given. A null root marks the symbol as synthetic, and navigation then falls back to the base
 * class's lookup.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.jetbrains.swift.symbols.impl.SwiftSourceModuleSymbol
import com.jetbrains.swift.symbols.impl.SymbolProps

class SwiftPackageManagerSourceModuleSymbol(
  val root: PsiDirectory?, props: SymbolProps, qualifiedName: String
) : SwiftSourceModuleSymbol(props, qualifiedName) {
  val isSynthetic: Boolean get() = root == null

  override fun locateDefinition(project: Project): PsiElement? = root ?: super.locateDefinition(project)
}
