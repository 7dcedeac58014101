/*
 * Supplies documentation targets for OCElement instances while the new documentation API is on.
 * File system items are excluded, and every other supported element becomes a
 * CidrDocumentationTarget. Subclasses can override both the element check and the target creation.
 */
package com.jetbrains.cidr.lang.documentation

import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.lang.documentation.psi.PsiDocumentationTargetProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.jetbrains.cidr.lang.psi.OCElement

open class CidrDocumentationTargetProvider : PsiDocumentationTargetProvider {
  override fun documentationTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget? {
    when {
      !CidrDocumentationProvider.isNewApi() -> return null
      !isSupportedElement(element) -> return null
      element is PsiFileSystemItem -> return null
      else -> return createTarget(element, originalElement)
    }
  }

  open fun isSupportedElement(element: PsiElement) = element is OCElement

  open fun createTarget(element: PsiElement, originalElement: PsiElement?): CidrDocumentationTarget = CidrDocumentationTarget(element, originalElement)
}
