package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.DumbAware

/**
 * The debug-target part of the run toolbar (the target selector); shown while debug targets are enabled.
 */
class DebugTargetsActionGroup : DefaultActionGroup(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && AdvancedSettings.getBoolean("clion.debug.targets.enabled")
  }
}
