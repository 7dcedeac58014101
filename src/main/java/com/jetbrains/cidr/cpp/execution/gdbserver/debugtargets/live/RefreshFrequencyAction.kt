/*
 * Toggle for one refresh interval; instances with different mSec act as a radio group, because
 * each shows as selected only while the table's interval equals its own.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import org.jetbrains.annotations.PropertyKey

internal class RefreshFrequencyAction(
  private val table: LiveWatchesTreeTable,
  private val mSec: Int,
  @PropertyKey(resourceBundle = "messages.CLionExecutionBundle") nameKey: String
) : ToggleAction(CLionExecutionBundle.messagePointer(nameKey)) {

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun isSelected(e: AnActionEvent): Boolean = table.refreshIntervalMSec == mSec

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    table.refreshIntervalMSec = mSec
    IdeEventQueue.getInstance().popupManager.closeAllPopups(true)
    // This passes true only when a schedule exists, so a running refresh picks up the new interval
    // while a paused one stays paused.
    table.stopStartRefreshing(table.schedule.get() != null)
  }
}
