/*
 * Base action that links the directory holding a selected file as a project of the subclass's
 * build system. update and actionPerformed share getProjectDirToLoad. It returns the file's parent
 * only if the project may load a workspace, canLinkFile accepts the file, and that directory is
 * not already the linked one. Subclasses supply systemId, canLinkFile and performLink.
 */
package com.jetbrains.cidr.cpp.external.system.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspace

abstract class AbstractCLionExternalLoadProjectAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    val project = getEventProject(e)
    // Uses the same check as actionPerformed, so the action is shown only when a click would link
    // something.
    e.presentation.isEnabledAndVisible = (project != null) && (getProjectDirToLoad(e) != null)
  }

  /**
   * update runs on a background thread, where the settings and workspace lookups in
   * getProjectDirToLoad are done.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = getEventProject(e)
    val projectDirToLoad = getProjectDirToLoad(e)

    // Checked again on click, so nothing happens if the conditions no longer hold.
    if (project != null && projectDirToLoad != null) {
      performLink(project, projectDirToLoad)
    }
  }

  abstract val systemId: ProjectSystemId

  abstract fun performLink(project: Project, projectPath: VirtualFile)

  abstract fun canLinkFile(file: VirtualFile): Boolean

  private fun getProjectDirToLoad(e: AnActionEvent): VirtualFile? {
    val project = getEventProject(e) ?: return null
    val selectedFile = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
    if (!canLoadWorkspace(project)) {
      return null
    }
    if (!canLinkFile(selectedFile)) {
      return null
    }
    if (!canLoadWorkspaceFromFile(project, selectedFile)) {
      return null
    }
    // The parent directory, not the file itself, becomes the project path; a file with no parent
    // gives null, which hides the action.
    return selectedFile.parent
  }

  // Allowed when exactly one project of this system is linked, or when nothing at all is loaded yet
  private fun canLoadWorkspace(project: Project?): Boolean {
    if (project == null || project.isDisposed) {
      return false
    }
    // Checked first, so this case passes even when other systems have linked projects or
    // workspaces exist.
    if (ExternalSystemApiUtil.getSettings(project, systemId).linkedProjectsSettings.size == 1) {
      return true
    }
    // Gathers linked projects from every registered external-system manager; any entry at all,
    // including several of this system, blocks loading.
    val allLinkedProjectSettings = ExternalSystemApiUtil.getAllManagers()
      .map { it.settingsProvider.`fun`(project) }
      .flatMap { it.linkedProjectsSettings }
    if (allLinkedProjectSettings.isNotEmpty()) {
      return false
    }
    if (CidrWorkspace.getInitializedWorkspaces(project).isNotEmpty()) {
      return false
    }
    // Last, the project must have no OC workspace configurations.
    return OCWorkspace.getInstance(project).configurations.isEmpty()
  }

  private fun canLoadWorkspaceFromFile(project: Project, file: VirtualFile): Boolean {
    val currentLinkedProjectsSettings = ExternalSystemApiUtil.getSettings(project, systemId).linkedProjectsSettings
    if (currentLinkedProjectsSettings.size == 1) {
      val currentProjectPath = currentLinkedProjectsSettings.first().externalProjectPath
      // Example: linked path /p and selected file /p/x give parent /p, so linking that same
      // directory again is refused.
      if (currentProjectPath == file.parent?.path) return false
    }
    return true
  }
}
