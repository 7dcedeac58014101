/*
 * Action that lets the user pick a new content root folder for the first linked workspace of the
 * event. update shows the action only when at least one of the event's workspaces is linked.
 * perform opens a single-folder chooser that starts at the workspace's effective content root and
 * applies the chosen folder inside a write action.
 */
package com.jetbrains.cidr.project

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.project.workspace.CidrWorkspace

/**
 * Lets the user choose another directory as the content root of a linked workspace; the roots are then synchronized for it.
 */
open class CidrChangeProjectContentRootAction : CidrProjectAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = getActionWorkspaces(e).any { it.isLinked }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val workspace = getActionWorkspaces(e).firstOrNull { it.isLinked } ?: return
    perform(project, workspace)
  }

  companion object {
    @JvmStatic
    fun perform(project: Project, workspace: CidrWorkspace) {
      val descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
        .withTitle(CidrWorkspaceBundle.message("change.content.root.dialog.title"))
      // Cancelling the chooser gives null, which ends the action and leaves the workspace
      // unchanged.
      val newRoot = FileChooser.chooseFile(descriptor, project, workspace.effectiveContentRoot) ?: return
      @Suppress("DEPRECATION")
      runWriteAction { workspace.changeContentRootBlocking(newRoot) }
    }
  }
}
