/*
 * Prepares a live watches tree table's columns: install loads saved column info through a
 * column-model listener before registering that listener on the table, and replaces the header
 * renderer so each header value is treated as a message key and shown localized.
 * createColumnsActionGroup builds a popup group holding one show/hide toggle per column.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import javax.swing.table.DefaultTableCellRenderer

internal object LiveWatchesTableColumnsSupport {
  fun install(table: LiveWatchesTreeTable) {
    val listener = LiveWatchesColumnModelListener(table)
    listener.loadColumnInfo()
    table.columnModel.addColumnModelListener(listener)
    table.tableHeader.defaultRenderer = object : DefaultTableCellRenderer() {
      override fun setValue(value: Any?) {
        // Header values are message keys; show their localized text
        super.setText(CLionExecutionBundle.message(value.toString()))
      }
    }
  }

  fun createColumnsActionGroup(treeTable: LiveWatchesTreeTable): ActionGroup =
    DefaultActionGroup(CLionExecutionBundle.message("action.columns.text"), true).apply {
      templatePresentation.icon = AllIcons.Actions.Show
      treeTable.columnModel.columns.iterator().asSequence().forEach { column ->
        if ("livewatches.column.name.watch" != column.headerValue) {
          add(ShowHideColumnAction(treeTable.columnModel, column))
        }
      }
    }

}
