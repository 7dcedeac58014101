// Stand-in for the host's rider DotNetRefactoringActionCustomization: how a refactoring action is handed to the backend.
package com.jetbrains.rider.refactorings

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName

open class DotNetRefactoringActionCustomization {
  /** Hands the action to the backend; there is no backend here, so nothing is run. */
  open fun executeBackend(e: AnActionEvent, frontendActionId: String) {
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<DotNetRefactoringActionCustomization> =
      ExtensionPointName.create("com.intellij.rider.refactoringActionCustomization")
  }
}
