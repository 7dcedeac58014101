// Stand-in for the host platform's PsiDocumentationTargetProvider and psiDocumentationTarget: the documentation
// target of a PSI element, from the providers registered under com.intellij.platform.backend.documentation.psiTargetProvider.
package com.intellij.lang.documentation.psi

import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.model.Pointer
import com.intellij.navigation.TargetPresentation
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

interface PsiDocumentationTargetProvider {
  fun documentationTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PsiDocumentationTargetProvider> =
      ExtensionPointName("com.intellij.platform.backend.documentation.psiTargetProvider")
  }
}

/** The first target a provider gives for [element], else a target that only names it. */
fun psiDocumentationTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget =
  PsiDocumentationTargetProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.documentationTarget(element, originalElement) }
  ?: object : DocumentationTarget {
    override fun createPointer(): Pointer<out DocumentationTarget> = Pointer.hardPointer(this)
    override fun presentation(): TargetPresentation = TargetPresentation.builder(element.toString()).presentation()
  }
