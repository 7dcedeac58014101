/*
 * Makes the backend Rename action available only when the caret in the element's editor sits on a
 * file reference, and has the backend handle it first.
 */
package com.jetbrains.cidr.radler.refactorings

import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.util.PsiEditorUtil
import com.jetbrains.rider.actions.EditorBindIgnoredPolicy
import com.jetbrains.rider.actions.RiderActionCallStrategy
import com.jetbrains.rider.actions.RiderActionSupportPolicy

class RadCMakeActionSupportPolicy : RiderActionSupportPolicy(), EditorBindIgnoredPolicy {
  /**
   * If no editor or caret offset is found, the chain yields null, which is not a FileReference, so
   * Rename is declined. Every other action id is always declined.
   */
  override fun isAvailable(psiElement: PsiElement, backendActionId: String): Boolean =
    backendActionId == "Rename" &&
    PsiEditorUtil.findEditor(psiElement)
      ?.caretModel?.offset
      ?.let { psiElement.containingFile.findReferenceAt(it) } is FileReference


  override fun getCallStrategy(psiElement: PsiElement, backendActionId: String): RiderActionCallStrategy =
    RiderActionCallStrategy.BACKEND_FIRST
}
