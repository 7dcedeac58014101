package com.jetbrains.cidr.project.ui.notifications

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Computes the project notification for a file open in an editor (null: no notification).
 */
interface EditorNotificationWarningProvider {
  fun getProjectNotification(project: Project, file: VirtualFile): ProjectNotification?
}
