/*
 * Declares an extension point through which plugins supply intention actions for a file.
 * getAllActions asks every registered provider and joins their lists in extension order.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

interface OCAddToProjectFixProvider {
  fun getActions(file: PsiFile): List<IntentionAction>

  companion object {
    private val EP_NAME: ExtensionPointName<OCAddToProjectFixProvider> =
      ExtensionPointName.create("cidr.lang.addToProjectFixProvider")

    @JvmStatic
    fun getAllActions(file: PsiFile): List<IntentionAction> {
      return EP_NAME.extensionList.flatMap { it.getActions(file) }
    }
  }
}
