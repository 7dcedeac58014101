package com.jetbrains.cmake.documentation

import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.lang.documentation.psi.PsiDocumentationTargetProvider
import com.intellij.psi.PsiElement
import com.jetbrains.cmake.psi.CMakeElement

/** The documentation of an element of a CMake file (a command, policy, module, property or variable), from the bundled pages. */
class CMakeDocumentationTargetProvider : PsiDocumentationTargetProvider {
  override fun documentationTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget? {
    if (element !is CMakeElement) return null
    return CMakeElementDocumentationTarget(element, CMakeBundledDocumentationPageProvider(element.project))
  }
}
