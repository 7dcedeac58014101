/*
 * Deletes the selected watches from the tree and then saves the table's state; it is bound to the
 * Delete shortcut and enabled only while at least one row is selected.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.ui.tree.TreeUtil
import com.jetbrains.cidr.cpp.CLionExecutionBundle

internal class RemoveAction(private val table: LiveWatchesTreeTable) : DumbAwareAction(
  { CLionExecutionBundle.message("livewatches.action.remove.text") },
  AllIcons.General.Remove
) {

  init {
    // The table is both the component that receives the shortcut and the parent disposable, so the
    // binding goes away with the table.
    registerCustomShortcutSet(CommonShortcuts.getDelete(), table, table)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = table.selectedRowCount > 0
  }

  override fun actionPerformed(e: AnActionEvent) {
    TreeUtil.removeSelected(table.tree)
    // Saving right after removal keeps the stored watches matching the tree.
    table.storeState()
  }
}
