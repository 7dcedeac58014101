/*
 * Toolbar action that asks the table for one immediate value update without touching the refresh
 * schedule; its enablement is computed on the event dispatch thread.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.cpp.CLionExecutionBundle

internal class RefreshAction(private val table: LiveWatchesTreeTable) : DumbAwareAction({ CLionExecutionBundle.message("livewatches.action.update.text") }, AllIcons.Actions.Refresh) {

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun actionPerformed(e: AnActionEvent) {
    // Runs the same way whether refreshing is paused or scheduled.
    table.updateValues()
  }
}
