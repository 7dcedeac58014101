/*
 * Opens the settings dialog on the page with id Debugger.ObjectiveC, filtered by the Qt renderers
 * path text; the action forwards its event's project, which may be null, to the companion
 * function.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrDebuggerBundle.message

class CidrDebuggerOpenQt6SettingsAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    openQtDebuggerSettings(e.project)
  }

  companion object {
    fun openQtDebuggerSettings(project: Project?) {
      ShowSettingsUtilImpl.showSettingsDialog(
        project,
        "Debugger.ObjectiveC",
        message("debug.settings.qtRenderers.path")
      )
    }
  }
}
