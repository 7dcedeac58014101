package com.jetbrains.cidr.project.ui.popup

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Collects the actions that fix the project status for the given file (or for the project when
 * no file is open).
 */
interface ProjectFixesProvider {
  fun collectFixes(project: Project, file: VirtualFile?, context: DataContext): List<AnAction>
}
