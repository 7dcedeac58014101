/*
 * Helpers that classify CMake arguments as declarations, lift a declaration to its enclosing
 * definition, and pick the reference of a searched element.
 */
package com.jetbrains.cmake.resolve

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeCommandName
import com.jetbrains.cmake.psi.CMakeRoutine

internal fun isDeclaration(element: PsiElement): Boolean {
  return element is CMakeArgument && (element.isCMakeTargetDefinitionName || element.isCommandDefinitionName)
}

internal fun getDefinition(declaration: PsiElement): PsiElement? {
  return when {
    // A target definition name maps to its grandparent node, and a function or macro name maps to
    // its nearest enclosing CMakeRoutine. Anything else, or a missing routine, gives null.
    declaration is CMakeArgument && declaration.isCMakeTargetDefinitionName ->
      declaration.parent.parent
    declaration is CMakeArgument && declaration.isCommandDefinitionName ->
      PsiTreeUtil.getParentOfType(declaration, CMakeRoutine::class.java)
    else ->
      null
  }
}

internal fun findReference(queryParametersElement: PsiElement): PsiReference? {
  // Only arguments and command names carry a reference here; other elements give null.
  return when (queryParametersElement) {
    is CMakeArgument -> queryParametersElement.reference
    is CMakeCommandName -> queryParametersElement.reference
    else -> null
  }
}
