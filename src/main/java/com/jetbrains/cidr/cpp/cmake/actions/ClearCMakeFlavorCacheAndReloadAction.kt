/*
 * Base action for a given CMake flavor that reloads the CMake workspace with a cleared cache.
 * Update narrows the base presentation with a flavor check. Running it goes through the
 * untrusted-project dialog first, and only a true result schedules the reload.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeFlavor
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceReloadTask
import com.jetbrains.cidr.cpp.notifications.showUntrustedProjectLoadDialog

abstract class ClearCMakeFlavorCacheAndReloadAction(protected val flavor: CMakeFlavor) : CMakeProjectAction() {
  init {
    templatePresentation.text = CLionCMakeBundle.message("cmake.action.clearCacheAndReload.text")
    templatePresentation.description = CLionCMakeBundle.message("cmake.action.clearCacheAndReload.description", flavor.projectType)
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    // Both the base class state and checkFlavor must pass; either one failing hides the action as
    // well as disabling it.
    e.presentation.isEnabledAndVisible = e.presentation.isEnabledAndVisible && checkFlavor(e.project, flavor)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // With no workspace from the event, the action does nothing.
    val workspace = getCMakeActionWorkspace(e) ?: return
    val project = workspace.project
    if (showUntrustedProjectLoadDialog(project)) {
      // The reload task clears the cache and is marked explicit before being queued on the
      // workspace.
      workspace.scheduleReload(CMakeWorkspaceReloadTask.clearCache().withExplicit(true))
    }
  }
}
