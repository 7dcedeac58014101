package com.jetbrains.cidr.packagemanager.vcpkg.windows.manifestswitch

import javax.swing.JTable
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

/**
 * The table of installed packages offered for vcpkg.json; each column gives its own renderer and
 * editor for its row.
 */
internal class SwitchToManifestModeWindowTable(private val tableModel: SwitchToManifestModeWindowTableModel) : JTable(tableModel) {
  override fun getCellRenderer(row: Int, column: Int): TableCellRenderer {
    val default = super.getCellRenderer(row, column)
    val item = tableModel.getItem(convertRowIndexToModel(row))
    return tableModel.columnInfos[convertColumnIndexToModel(column)].getCustomizedRenderer(item, default) ?: default
  }

  override fun getCellEditor(row: Int, column: Int): TableCellEditor {
    val item = tableModel.getItem(convertRowIndexToModel(row))
    return tableModel.columnInfos[convertColumnIndexToModel(column)].getEditor(item) ?: super.getCellEditor(row, column)
  }
}
