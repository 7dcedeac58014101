// Stand-in for the Swift language engine's SwiftSourceModuleSymbol: the symbol of a module built from sources.
package com.jetbrains.swift.symbols.impl

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.swift.psi.SwiftDeclarationKind
import com.jetbrains.swift.symbols.SwiftModuleSymbol

open class SwiftSourceModuleSymbol(val props: SymbolProps, private val qualifiedName: String) : SwiftModuleSymbol {
  override fun getName(): String = qualifiedName.substringAfterLast('.')

  override fun getQualifiedName(): String = qualifiedName

  override fun getDeclarationKind(): SwiftDeclarationKind = SwiftDeclarationKind.module

  override fun getProject(): Project = props.project

  /** A module has no declaring element of its own. */
  override fun locateDefinition(project: Project): PsiElement? = null
}
