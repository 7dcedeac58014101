/*
 * Action that cancels the active CMake reload. It is enabled only while the project's reload
 * status service reports a reload in progress. Without a project it is disabled and does nothing.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeReloadStatusService
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace

class StopCMakeReloadAction
  : DumbAwareAction(CLionCMakeBundle.messagePointer("cmake.action.stopReload"), AllIcons.Actions.Suspend) {

  override fun update(e: AnActionEvent) {
    super.update(e)

    // A missing project falls through to false.
    e.presentation.isEnabled = e.project
      ?.let { CMakeReloadStatusService.getInstance(it).isReloading }
    ?: false
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun actionPerformed(e: AnActionEvent) {
    // Cancellation goes through the workspace, while the enabled state comes from the separate
    // reload status service.
    e.project
      ?.let { p ->
        CMakeWorkspace.getInstance(p).cancelActiveReload()
      }
  }

}
