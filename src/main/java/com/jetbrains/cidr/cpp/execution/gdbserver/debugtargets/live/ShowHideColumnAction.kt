/*
 * Menu toggle that hides or shows one column by removing it from or adding it to the column model;
 * the column identifier doubles as its message key.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.KeepPopupOnPerform
import com.intellij.openapi.project.DumbAwareToggleAction
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import javax.swing.table.TableColumn
import javax.swing.table.TableColumnModel

internal class ShowHideColumnAction(private val columnModel: TableColumnModel, private val column: TableColumn) :
  DumbAwareToggleAction(CLionExecutionBundle.messagePointer(column.identifier.toString())) {

  init {
    templatePresentation.keepPopupOnPerform = KeepPopupOnPerform.Never
  }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun isSelected(e: AnActionEvent): Boolean = columnModel.getColumns().asSequence().any { it == column }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // The state argument is ignored, and the action flips based on actual membership.
    val selected = columnModel.getColumns().asSequence().any { it == column }
    if (selected) {
      columnModel.removeColumn(column)
    } else {
      columnModel.addColumn(column)
      try {
        // The column is appended last and then moved to its model index; for example, with only
        // column 0 of 0..2 visible, re-adding 2 tries moveColumn(1, 2), which is out of range, so
        // it stays last.
        columnModel.moveColumn(columnModel.columnCount - 1, column.modelIndex)
      } catch (t: Throwable) {
        // ignore
      }
    }
  }
}
