/*
 * Queues a background task that loads CMake presets and shows a popup; the action is shown only
 * while the preset integration mode is anything other than NONE.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.cidr.cpp.cmake.presets.CMakePresetLoader
import com.jetbrains.cidr.cpp.cmake.presets.CMakePresetLoaderMode
import com.jetbrains.cidr.cpp.cmake.presets.LoadPresetsAndShowPopupTask

internal class LoadPresetsAction : CMakeProjectAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // Without a resolvable CMake workspace the action does nothing.
    val workspace = getCMakeActionWorkspace(e) ?: return
    val project = e.project!!

    LoadPresetsAndShowPopupTask(project, workspace).queue()
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = CMakePresetLoader.getPresetIntegrationMode() != CMakePresetLoaderMode.NONE
  }
}
