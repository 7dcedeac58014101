package com.jetbrains.cidr.lang.daemon.clang.clangd.documentation

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.documentation.CidrDocumentationTarget
import com.jetbrains.cidr.lang.documentation.CidrDocumentationTargetProvider

/**
 * The documentation targets of C-family elements while clangd is on: they add what clangd tells of
 * the element to the documentation.
 */
class ClangDocumentationTargetProvider : CidrDocumentationTargetProvider() {
  override fun isSupportedElement(element: PsiElement) = super.isSupportedElement(element) && ClangUtils.isClangdOn(element.project)

  override fun createTarget(element: PsiElement, originalElement: PsiElement?): CidrDocumentationTarget =
    ClangDocumentationTarget(element, originalElement)
}
