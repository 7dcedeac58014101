/*
 * Loads CMake presets in a queued task that then shows a popup, and is hidden unless the presets
 * integration advanced setting is on.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.presets.LoadPresetsAndShowPopupTask

class LoadPresetsAction : CMakeProjectAction({ CLionCMakeBundle.message("action.text.load.cmake.presets") }) {
  override fun actionPerformed(e: AnActionEvent) {
    // Returns silently when the event has no CMake workspace, since `update` checks only the
    // setting.
    val workspace = getCMakeActionWorkspace(e) ?: return
    val project = e.project!!
    LoadPresetsAndShowPopupTask(project, workspace).queue()
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = AdvancedSettings.getBoolean("cmake.enable.cmake.presets.integration")
  }
}
