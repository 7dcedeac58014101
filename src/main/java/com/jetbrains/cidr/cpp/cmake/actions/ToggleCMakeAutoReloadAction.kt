/*
 * A toggle for the project's CMake auto-reload setting. The checked state is read from
 * CMakeSettings, and each click writes the new state back there, so the action itself keeps no
 * state.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareToggleAction
import com.jetbrains.cidr.cpp.cmake.CMakeSettings

/**
 * Switches the automatic reload of the CMake project after its CMake files change.
 */
class ToggleCMakeAutoReloadAction : DumbAwareToggleAction() {
  /**
   * Updates run on a background thread, since they only read a project setting.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun isSelected(e: AnActionEvent): Boolean {
    // With no project in the event, the toggle shows as unchecked, and setSelected does nothing.
    val project = e.project ?: return false
    return CMakeSettings.getInstance(project).isAutoReloadEnabled
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    val project = e.project ?: return
    CMakeSettings.getInstance(project).isAutoReloadEnabled = state
  }
}
