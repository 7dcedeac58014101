/*
 * Makes the backend Rename action available when the target element is a whole file, with the
 * backend called first. Every other action or element is declined.
 */
package com.jetbrains.cidr.radler.refactorings

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.rider.actions.EditorBindIgnoredPolicy
import com.jetbrains.rider.actions.RiderActionCallStrategy
import com.jetbrains.rider.actions.RiderActionSupportPolicy

class RadFileRenameActionSupportPolicy : RiderActionSupportPolicy(), EditorBindIgnoredPolicy {
  override fun isAvailable(psiElement: PsiElement, backendActionId: String): Boolean =
    backendActionId == "Rename" &&
    psiElement is PsiFile

  override fun getCallStrategy(psiElement: PsiElement, backendActionId: String): RiderActionCallStrategy =
    RiderActionCallStrategy.BACKEND_FIRST
}
