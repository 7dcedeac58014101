/*
 * Offers a command that is enabled only while the project's CMake reload status service reports a
 * reload in progress, and that asks the project's CMake workspace to cancel the active reload.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeReloadStatusService
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace

class StopCMakeReloadAction : CMakeProjectAction() {
  override fun getActionTextPropertyKey(): String = "cmake.action.stopReload"

  override fun update(e: AnActionEvent) {
    super.update(e)
    val project = e.project
    e.presentation.icon = AllIcons.Actions.Suspend
    // Recomputed on each update, so the action turns on and off as reloading starts and stops;
    // with no project it stays disabled.
    e.presentation.isEnabled = project != null && CMakeReloadStatusService.getInstance(project).isReloading
  }
  
  /**
   * Running update on the EDT lets it query the reload status service directly on that thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    CMakeWorkspace.getInstance(project).cancelActiveReload()
  }
}
