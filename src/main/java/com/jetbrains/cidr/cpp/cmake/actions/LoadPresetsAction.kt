/*
 * Loads CMake presets and shows them in a popup, queuing a background task for the workspace of
 * the event's project.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.presets.LoadPresetsAndShowPopupTask
import java.util.function.Supplier

class LoadPresetsAction : CMakeProjectAction(Supplier { CLionCMakeBundle.message("cmake.action.load.presets.text") }) {
  override fun actionPerformed(e: AnActionEvent) {
    val workspace = getCMakeActionWorkspace(e) ?: return
    LoadPresetsAndShowPopupTask(e.project!!, workspace).queue()
  }

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    // Only the advanced setting controls enablement and visibility. When no CMake workspace is
    // found, actionPerformed returns without doing anything.
    presentation.setEnabledAndVisible(AdvancedSettings.getBoolean("cmake.enable.cmake.presets.integration"))
  }
}
