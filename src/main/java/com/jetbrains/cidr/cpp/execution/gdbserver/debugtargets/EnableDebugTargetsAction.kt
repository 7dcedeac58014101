/*
 * Turns on the "clion.debug.targets.enabled" advanced setting and, when the event has a project,
 * starts the debug-targets Got It tooltips on the EDT. The update step disables the action once
 * the setting is true.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EnableDebugTargetsAction : DumbAwareAction() {
  /**
   * The update step only reads a setting and touches no UI state, so it can run on a background
   * thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread { return ActionUpdateThread.BGT }

  override fun actionPerformed(e: AnActionEvent) {
    AdvancedSettings.setBoolean("clion.debug.targets.enabled", true)
    val project = e.project
    if (project != null) {
      // showGotItSelector requires the EDT, so the call is launched on the EDT dispatcher instead
      // of running directly.
      currentThreadCoroutineScope().launch(Dispatchers.EDT) {
        DebugTargetsGotItNotifier.showGotItSelector(project)
      }
    }
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = !AdvancedSettings.getBoolean("clion.debug.targets.enabled")
  }
}
