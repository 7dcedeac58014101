/*
 * Checks the backend update state of a refactoring action before running it, and delegates to the
 * base customization only when the backend reports the action as available.
 */
package com.jetbrains.cidr.radler.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.refactoring.util.CommonRefactoringUtil
import com.jetbrains.cidr.radler.RadBundle
import com.jetbrains.rdclient.actions.base.backendUpdate
import com.jetbrains.rider.refactorings.DotNetRefactoringActionCustomization

/**
 * Shows an error hint instead of executing the backend action when the backend reports it as unavailable.
 */
class RadRefactoringActionCustomization : DotNetRefactoringActionCustomization() {
  override fun executeBackend(e: AnActionEvent, frontendActionId: String) {
    if (!frontendActionId.backendUpdate(e)) {
      // Without an editor or a project the action is neither executed nor reported; it is silently
      // dropped.
      val editor = e.getData(CommonDataKeys.EDITOR) ?: return
      val project = e.project ?: return
      CommonRefactoringUtil.showErrorHint(
        project,
        editor,
        RadBundle.message("refactoring.action.is.not.available.in.current.context"),
        frontendActionId,
        null
      )
      // Returning here keeps super.executeBackend from running an action the backend refused.
      return
    }
    super.executeBackend(e, frontendActionId)
  }
}
