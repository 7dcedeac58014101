/*
 * Toolbar toggle that pauses live refreshing; it shows as pressed exactly when the table has no
 * refresh schedule, so the state is derived rather than stored.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.jetbrains.cidr.cpp.CLionExecutionBundle

internal class PauseAction(private val table: LiveWatchesTreeTable) : ToggleAction({ CLionExecutionBundle.message("livewatches.action.pause.text") }, AllIcons.Actions.StopRefresh) {

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun isDumbAware() = true

  override fun isSelected(e: AnActionEvent) = table.schedule.get() == null

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // The table receives the inverted state: pressing Pause passes false and releasing it passes
    // true.
    table.stopStartRefreshing(!state)
  }
}
