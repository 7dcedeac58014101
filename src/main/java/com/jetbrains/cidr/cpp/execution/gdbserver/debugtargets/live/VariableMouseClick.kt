/*
 * Handles mouse clicks on the live watches table. A right click on a row holding a watch variable
 * opens a menu with add, edit, remove, one format toggle per format entry, and copy. A double left
 * click in the watch column opens that row's edit popup. The format toggles read the clicked
 * variable's format but write to every selected tree node.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.codeInsight.hints.presentation.mouseButton
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.KeepPopupOnPerform
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

internal class VariableMouseClick(private val table: LiveWatchesTreeTable) : MouseAdapter() {

  override fun mouseClicked(e: MouseEvent) {
    if (e.mouseButton == MouseButton.Right) {
      // Model column 0 holds the row's variable; rows whose value there isn't a
      // LiveWatchesVariable get no menu.
      val `var` = table.getModel().getValueAt(table.rowAtPoint(e.point), 0) as? LiveWatchesVariable
      if (`var` != null) {
        val group = DefaultActionGroup()
        group.addAll(AddAction(table), EditAction(table), RemoveAction(table))
        group.addSeparator(CLionExecutionBundle.message("livewatches.popup.separator.title"))
        LiveWatchesFormat.entries.forEach { group.add(SetFormatAction(`var`, it)) }
        group.addSeparator()
        group.add(CopyCellsAction(table))
        // The popup uses an empty data context, so the actions work only through the table passed
        // to them.
        val popup = JBPopupFactory.getInstance().createActionGroupPopup(null, group, DataContext.EMPTY_CONTEXT, null, true)
        popup.showInScreenCoordinates(table, e.locationOnScreen)
      }
    } else if (e.mouseButton == MouseButton.Left && e.clickCount >= 2) {
      val columnIndex = table.columnAtPoint(e.point)
      // Double clicks outside any column (index -1), or in a column other than the watch column,
      // are ignored.
      if (columnIndex < 0 || !table.getColumnModel().getColumn(columnIndex).identifier.equals("livewatches.column.name.watch")) return

      val `var` = table.getModel().getValueAt(table.rowAtPoint(e.point), 0) as? LiveWatchesVariable
      if (`var` != null) {
        val popup = table.createEditVariablePopup(`var`)
        popup.showInScreenCoordinates(table, e.locationOnScreen)
      }
    }
  }

  private inner class SetFormatAction(private val variable: LiveWatchesVariable, private val format: LiveWatchesFormat) :
    DumbAwareToggleAction(CLionExecutionBundle.messagePointer(format.titleKey)) {

    init {
      templatePresentation.keepPopupOnPerform = KeepPopupOnPerform.Never
    }

    /**
     * The check mark reflects only the right-clicked variable, even when several rows are
     * selected.
     */
    override fun isSelected(e: AnActionEvent): Boolean = variable.format == format

    /**
     * Runs on a background thread; isSelected only reads the variable's format.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      // Unchecking the current format changes nothing.
      if (state) {
        // the tree has no selection paths when nothing is selected
        for (path in table.getTree().selectionPaths ?: arrayOf()) {
          val childAt = path.lastPathComponent as? LiveWatchesVariable
          if (childAt != null) {
            childAt.format = format
          }
        }
        // Repaint first to show the new formatting, then persist it.
        table.repaint()
        table.storeState()
      }
    }
  }
}
