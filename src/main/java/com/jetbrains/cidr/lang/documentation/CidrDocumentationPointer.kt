package com.jetbrains.cidr.lang.documentation

import com.intellij.model.Pointer
import com.intellij.psi.PsiElement

/**
 * Restores a documentation target from smart pointers; subclasses build the concrete target type
 * in createTarget.
 */
abstract class CidrDocumentationPointer<T : CidrDocumentationTarget>(private val targetPointer: Pointer<PsiElement>,
                                                                     private val sourcePointer: Pointer<PsiElement>?) : Pointer<T> {
  override fun dereference(): T? {
    // A target element that no longer exists makes the whole pointer invalid.
    val targetElement = targetPointer.dereference() ?: return null
    // A missing source pointer is allowed; a source that can no longer be restored invalidates the pointer
    val sourceElement = if (sourcePointer == null) null else sourcePointer.dereference() ?: return null
    return createTarget(targetElement, sourceElement)
  }

  abstract fun createTarget(targetElement: PsiElement, sourceElement: PsiElement?): T
}
