/*
 * Toolbar action for the live watches table that opens the variable edit popup with no existing
 * variable, at the best position for the event's data context.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.util.function.Supplier

internal class AddAction(private val table: LiveWatchesTreeTable) :
  DumbAwareAction(Supplier { CLionExecutionBundle.message("livewatches.action.add.text") }, AllIcons.General.Add) {
  override fun getActionUpdateThread(): ActionUpdateThread { return ActionUpdateThread.EDT }

  init {
    // Uses the table as both the component that receives the shortcut and the parent disposable,
    // so the binding works only within the table.
    registerCustomShortcutSet(CommonShortcuts.getNewForDialogs(), table, table)
  }

      override fun actionPerformed(e: AnActionEvent) {
      // Passing null, not a selected variable, means the popup does not start from an existing
      // watch.
      table.createEditVariablePopup(null).showInBestPositionFor(e.dataContext)
    }
}
