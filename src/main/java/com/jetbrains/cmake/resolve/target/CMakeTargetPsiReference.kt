/*
 * Resolves a target name inside an argument by searching the project's content scope for target
 * declarations. It searches by name when matchText is set, and returns every declaration
 * otherwise. Each hit becomes a resolve result, and completion turns it into an item with the
 * target's name and icon.
 */
package com.jetbrains.cmake.resolve.target

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.ResolveResult
import com.intellij.psi.search.ProjectScope
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.util.CMakeTargetUtils
import com.jetbrains.cmake.resolve.CMakePsiReference
import com.jetbrains.cmake.resolve.searchCMakeTargetDeclarations
import icons.CMakeIcons

/**
 * A target name in a command that uses a target (target_link_libraries(<target> ...), ...):
 * resolves to the arguments that define a target of that name in the project's CMake files.
 */
class CMakeTargetPsiReference(element: CMakeArgument, rangeInElement: TextRange) : CMakePsiReference<CMakeArgument>(element, rangeInElement) {
  override fun getCompletionItem(resolvedItem: ResolveResult): LookupElement? {
    val definition = resolvedItem.element as? CMakeArgument ?: return null
    // Yields no item when no target name can be read from the declaration.
    val targetName = CMakeTargetUtils.getCMakeTargetName(definition) ?: return null
    return LookupElementBuilder.create(targetName).withIcon(CMakeTargetUtils.getTargetDefinitionIcon(definition))
  }

  /**
   * Only files in the project content scope are searched, and a null name makes the search return
   * declarations of any name.
   */
  override fun multiResolveWithoutCaching(matchText: Boolean): Array<ResolveResult> =
    searchCMakeTargetDeclarations(if (matchText) getResolveTextToFind() else null, ProjectScope.getContentScope(element.project))
      .map { PsiElementResolveResult(it) }
      .toTypedArray()

  /**
   * Only the part of the text inside rangeInElement counts. For example, an argument text "app"
   * with the quotes and range 1..4 gives app.
   */
  override fun getResolveTextToFind(): String = rangeInElement.substring(element.text)

  /**
   * This check compares the name exactly, case included, with the name of a target definition
   * argument.
   */
  override fun isReferenceTo(element: PsiElement): Boolean =
    element is CMakeArgument && element.isCMakeTargetDefinitionName && CMakeTargetUtils.getCMakeTargetName(element) == getResolveTextToFind()
}
