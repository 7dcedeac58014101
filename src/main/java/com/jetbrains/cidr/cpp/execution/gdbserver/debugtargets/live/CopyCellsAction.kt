/*
 * Copies one column's text for every selected row to the clipboard. The column comes from the
 * table selection or from the mouse position. update enables the action only when rows are
 * selected and switches between the singular and plural label.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.LineSeparator
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseEvent
import java.util.function.Supplier

class CopyCellsAction(private val table: LiveWatchesTreeTable) :
  DumbAwareAction(Supplier { CLionExecutionBundle.message("action.copy.cell.value.text") }, AllIcons.Actions.Copy) {
  override fun getActionUpdateThread(): ActionUpdateThread { return ActionUpdateThread.EDT }

  override fun update(e: AnActionEvent) {
    // Reset on each update so a state disabled earlier does not stay disabled once rows are
    // selected again.
    e.presentation.isEnabled = true
    when (table.selectedRowCount) {
      0 -> {
        e.presentation.isEnabled = false
      }
      1 -> {
        e.presentation.text = CLionExecutionBundle.message("action.copy.cell.value.text")
      }
      else -> {
        e.presentation.text = CLionExecutionBundle.message("action.copy.cells.values.text")
      }
    }
  }

  init {
    registerCustomShortcutSet(CommonShortcuts.getCopy(), table, table)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without a selected column, fall back to the column under the mouse pointer
    val selectedColumn = table.selectedColumn.takeIf { it >= 0 }
                         ?: (e.inputEvent as? MouseEvent)?.let { event -> event.point?.let { table.columnAtPoint(it) } }
                         ?: return
    // The user can reorder view columns, so a view index must be mapped to a model index first.
    // For example, after Value is dragged to the front, view 0 maps to model 2.
    val columnIndex = table.convertColumnIndexToModel(selectedColumn)
    val column = table.tableModel.columns[columnIndex] as? LiveWatchesColumnInfo ?: return

    // Rows are taken from the tree's selection paths, and any path whose last node is not a
    // LiveWatchesVariable is skipped.
    val variables = table.tree.selectionPaths
      .mapNotNull { it.lastPathComponent as? LiveWatchesVariable }

    // Two selected rows "a" and "b" in the watch column give "a", the system line separator, then
    // "b", with no separator after the last row.
    val result = variables.joinToString(transform = column::getText, separator = LineSeparator.getSystemLineSeparator().separatorString)
    CopyPasteManager.getInstance().setContents(StringSelection(result))
  }
}
