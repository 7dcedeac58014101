package com.jetbrains.cidr.project.ui.widget

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Computes the project status for the file open in the editor (null: nothing to show).
 */
interface WidgetStatusProvider {
  fun getWidgetStatus(project: Project, currentFile: VirtualFile?): WidgetStatus?
}
