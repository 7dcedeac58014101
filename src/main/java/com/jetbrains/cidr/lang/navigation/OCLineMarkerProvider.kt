package com.jetbrains.cidr.lang.navigation

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration

object OCLineMarkerProvider {
  /**
   * The declaration whose name identifier the element is. Where no C/C++ tree is built around the
   * element, the identifier stands for its own owner.
   */
  @JvmStatic
  fun getOwnerById(element: PsiElement?): PsiElement? =
    (element?.parent as? OCFunctionDeclaration)?.takeIf { it.nameIdentifier == element } ?: element
}
