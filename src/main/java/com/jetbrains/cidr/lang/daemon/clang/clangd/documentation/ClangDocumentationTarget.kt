/*
 * Quick-documentation target for clangd that reuses the Cidr target logic but renders through
 * ClangDocumentationProvider. createPointer wraps both elements in smart pointers so that the
 * target can be rebuilt later. The rebuilt target is dropped once its target element is gone.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.documentation

import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.model.Pointer
import com.intellij.psi.PsiElement
import com.intellij.refactoring.suggested.createSmartPointer
import com.jetbrains.cidr.lang.documentation.CidrDocumentationProvider
import com.jetbrains.cidr.lang.documentation.CidrDocumentationTarget

class ClangDocumentationTarget(targetElement: PsiElement,
                               sourceElement: PsiElement?) : CidrDocumentationTarget(targetElement, sourceElement) {
  /**
   * A new provider is created on every access.
   */
  override val oldDocumentationProvider: CidrDocumentationProvider
    get() = ClangDocumentationProvider()

  override fun createPointer(): Pointer<out DocumentationTarget> {
    val targetElementPointer = targetElement.createSmartPointer()
    val sourceElementPointer = sourceElement?.createSmartPointer()
    return object : Pointer<ClangDocumentationTarget> {
      override fun dereference(): ClangDocumentationTarget? {
        // If the target element is no longer valid, no target is rebuilt; a source element that is
        // gone becomes null.
        val target = targetElementPointer.element ?: return null
        return ClangDocumentationTarget(target, sourceElementPointer?.element)
      }
    }
  }
}
