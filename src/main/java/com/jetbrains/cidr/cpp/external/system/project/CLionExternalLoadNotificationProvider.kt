/*
 * Shows a warning banner above an editor when the opened file is a build file that some
 * CLionExternalLoadNotificationAware extension recognizes and whose directory is not yet linked to
 * the project. The banner's action asks that extension to link and load the file's parent
 * directory. The platform's EditorNotifications calls createNotificationPanel and caches the panel
 * under KEY.
 */
package com.jetbrains.cidr.cpp.external.system.project

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotifications
import com.jetbrains.cidr.cpp.external.system.ClionExternalSystemBundle

class CLionExternalLoadNotificationProvider : EditorNotifications.Provider<EditorNotificationPanel>() {

  override fun getKey(): Key<EditorNotificationPanel> = KEY

  override fun createNotificationPanel(file: VirtualFile, fileEditor: FileEditor, project: Project): EditorNotificationPanel? {
    if (project.isDisposed) return null

    val rootManager = ProjectRootManager.getInstance(project)
    val contentRoot = rootManager.fileIndex.getContentRootForFile(file) ?: return null

    // A file that is the project's only content root gets no banner.
    if (contentRoot == file && rootManager.contentRoots.size == 1) return null

    // Extensions are tried in list order, and the first one that claims the file and has not
    // linked its parent directory supplies the panel.
    for (notificationAware in CLionExternalLoadNotificationAware.EP_NAME.extensionList) {
      if (!notificationAware.isBuildFile(project, file)) continue

      // The build file's parent directory is the path checked for an existing link and the one
      // passed to linkAndLoadProject.
      val projectPath = file.parent.path
      if (notificationAware.isLinkedProject(project, projectPath)) continue

      val panel = EditorNotificationPanel(fileEditor, EditorNotificationPanel.Status.Warning)
      panel.text = ClionExternalSystemBundle.message("load.project.notification.text", notificationAware.systemId.readableName)
      panel.createActionLabel(ClionExternalSystemBundle.message("load.project.action.text", notificationAware.systemId.readableName)) {
        notificationAware.linkAndLoadProject(project, file.parent)
      }
      return panel
    }

    return null
  }

  companion object {
    private val KEY: Key<EditorNotificationPanel> =
      Key.create("com.jetbrains.cidr.cpp.external.system.project.CLionExternalLoadNotificationProvider")
  }
}
