/*
 * Decides, for files in a project not yet linked to any build system, whether to show a "not
 * configured" warning and which load actions to offer. Subclasses supply build-file recognition
 * and the two actions. The widget status also drives the editor notification. The fix list offers
 * loading an open build file, or choosing one when the project root holds a build file.
 */
package com.jetbrains.cidr.cpp.external.system.project.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.project.ui.convertStatus
import com.jetbrains.cidr.project.ui.isExternalFileOrSingleFile
import com.jetbrains.cidr.project.ui.isProjectAwareFile
import com.jetbrains.cidr.project.ui.notifications.EditorNotificationWarningProvider
import com.jetbrains.cidr.project.ui.notifications.ProjectNotification
import com.jetbrains.cidr.project.ui.popup.ProjectFixesProvider
import com.jetbrains.cidr.project.ui.widget.DefaultWidgetStatus
import com.jetbrains.cidr.project.ui.widget.Scope
import com.jetbrains.cidr.project.ui.widget.Status
import com.jetbrains.cidr.project.ui.widget.WidgetStatus
import com.jetbrains.cidr.project.ui.widget.WidgetStatusProvider

abstract class ExternalProjectStatusAndFixesProviderBase : EditorNotificationWarningProvider, ProjectFixesProvider, WidgetStatusProvider {
  abstract fun isBuildFile(file: VirtualFile): Boolean

  abstract fun createLoadAction(project: Project, buildFile: VirtualFile): AnAction
  abstract fun createSelectAndLoadAction(project: Project, rootDirectory: VirtualFile): AnAction

  /**
   * Returns a project-scoped warning only when a file is given, it is not an external or single
   * file, no project is linked, and it is either a build file or a project-aware file. Every other
   * case yields null.
   */
  override fun getWidgetStatus(project: Project, currentFile: VirtualFile?): WidgetStatus? {
    if (currentFile == null) return null
    if (isExternalFileOrSingleFile(project, currentFile)) return null
    if (isLinkedProject(project)) return null
    if (!isBuildFile(currentFile) && !isProjectAwareFile(currentFile, project)) return null

    return DefaultWidgetStatus(
      Status.Warning, Scope.Project, CidrWorkspaceBundle.message("project.status.widget.not.configured")
    )
  }

  /**
   * Reuses the widget status, so the editor notification appears under the same conditions as the
   * widget warning.
   */
  override fun getProjectNotification(project: Project, file: VirtualFile): ProjectNotification? {
    return getWidgetStatus(project, file).convertStatus()
  }


  override fun collectFixes(
    project: Project, file: VirtualFile?, context: DataContext,
  ): List<AnAction> {
    // A null file is allowed here, unlike in the widget path, and falls through to the
    // root-directory check.
    if (file != null && isExternalFileOrSingleFile(project, file)) return emptyList()
    if (isLinkedProject(project)) return emptyList()

    if (file != null && isBuildFile(file)) {
      // A build file is opened
      return listOf(
        createLoadAction(project, file)
      )
    }
    else {
      // Offer selecting a build file if the project root contains one
      val rootDirectory = project.guessProjectDir() ?: return emptyList()
      // Only direct children of the guessed root are checked, so a build file in a subdirectory
      // does not trigger the action.
      val hasBuildFile = rootDirectory.children.any { isBuildFile(it) }
      return if (hasBuildFile) {
        listOf(
          createSelectAndLoadAction(project, rootDirectory)
        )
      }
      else {
        emptyList()
      }
    }
  }
}
