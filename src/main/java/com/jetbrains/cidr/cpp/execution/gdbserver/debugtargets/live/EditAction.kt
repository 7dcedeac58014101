/*
 * Edit action for the live watches table, bound to F2 and enabled while any row is selected. It
 * opens the table's edit popup for the selected tree node when that node is a LiveWatchesVariable.
 * A mouse-triggered popup is placed from the data context. A keyboard-triggered popup appears just
 * below the selected row's watch-name cell.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.awt.Point
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.KeyStroke

internal class EditAction(private val table: LiveWatchesTreeTable)
  : DumbAwareAction({ CLionExecutionBundle.message("livewatches.action.edit.text") }, AllIcons.Actions.Edit) {

  init {
    // The table is both the shortcut's component and its parent disposable, so F2 applies inside
    // the table and is released with it.
    registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0)), table, table)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = table.selectedRowCount > 0
  }

  override fun actionPerformed(e: AnActionEvent) {
    // No selection, or a selected node that is not a variable, ends the action silently.
    val selectedVar = table.tree.selectionPath?.lastPathComponent as? LiveWatchesVariable ?: return
    val inputEvent = e.inputEvent
    val editVariablePopup = table.createEditVariablePopup(selectedVar)
    if (inputEvent is MouseEvent) {
      editVariablePopup.showInBestPositionFor(e.dataContext)
    }
    else {
      // The popup is anchored at the bottom-left corner of this cell, found as y plus height.
      val cellRect = table.getCellRect(
        table.selectedRow,
        table.columnModel.getColumnIndex("livewatches.column.name.watch"),
        false
      )
      editVariablePopup.show(RelativePoint(table, Point(cellRect.x, cellRect.y + cellRect.height)))
    }
  }
}
