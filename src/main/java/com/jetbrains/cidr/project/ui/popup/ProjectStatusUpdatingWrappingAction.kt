/*
 * Wraps another action so that, once it runs, the project's editor notifications and workspace
 * state listeners are refreshed; update and thread choice pass straight to the wrapped action.
 */
package com.jetbrains.cidr.project.ui.popup

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsActions
import com.intellij.ui.EditorNotifications
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager

internal class ProjectStatusUpdatingWrappingAction(
  private val action: AnAction,
  @NlsActions.ActionText text: String?,
) : AnAction() {
  init {
    // False means the text is shown as given, with no mnemonic characters parsed out.
    templatePresentation.setText(text, false)
  }

  override fun update(e: AnActionEvent) = action.update(e)
  override fun getActionUpdateThread(): ActionUpdateThread = action.actionUpdateThread
  override fun actionPerformed(e: AnActionEvent) {
    // Without a project the wrapped action never runs.
    val project = e.project ?: return
    action.actionPerformed(e)
    // Runs after the wrapped action, so refreshed status reflects its effects.
    project.updateStatus()
  }

  private fun Project.updateStatus() {
    EditorNotifications.getInstance(this).updateAllNotifications()
    CidrWorkspaceManager.getInstance(this).notifyCidrWorkspaceInstantaneousStateChanged()
  }
}
