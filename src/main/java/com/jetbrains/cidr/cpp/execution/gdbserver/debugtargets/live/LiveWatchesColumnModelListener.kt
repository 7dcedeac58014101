/*
 * Saves and restores the live watches table's column order, visibility and widths through the
 * project's LiveWatchesService. loadColumnInfo rebuilds the column model from the saved list.
 * After that, every column add, remove, move or margin change writes the whole current model back
 * to the service.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.openapi.components.service
import javax.swing.event.ChangeEvent
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener

internal class LiveWatchesColumnModelListener(private val treeTable: LiveWatchesTreeTable) : TableColumnModelListener {
  /**
   * Columns missing from the saved list stay removed, so the list also decides visibility.
   * Example: model A,B,C with saved [C,B] becomes C,B, and A is hidden.
   */
  fun loadColumnInfo() {
    val service = treeTable.project.service<LiveWatchesService>()

    val columnFormat = service.columnFormats
    // 1. check "not saved" case
    if (columnFormat.isEmpty()) return

    val columnModel = treeTable.columnModel
    // 2. remove all columns from the model as they are ordered incorrectly
    val columnMap = columnModel.columns.asSequence().associateBy { it.identifier as String }
    for (column in columnMap.values) {
      columnModel.removeColumn(column)
    }

    // 3. add columns in the saved order and visibility before doing anything else
    for (columnInfo in columnFormat) {
      val columnName = columnInfo.name
      // Saved names with no matching column are skipped.
      val column = columnMap[columnName]
      if (column != null) {
        column.preferredWidth = columnInfo.width
        columnModel.addColumn(column)
      }
    }

    // 4. consider "broken configuration" case
    if (columnModel.columnCount == 0) { // broken config, read all columns instead
      for (column in columnMap.values) {
        columnModel.addColumn(column)
      }
    }
  }

  /**
   * Records each column's name and actual width in model order and replaces the stored list.
   * Hidden columns are not recorded, which is how loadColumnInfo knows to leave them out.
   */
  private fun saveColumnInfo() {
    val columnsInfo = treeTable.columnModel.columns.asSequence()
      .map { LiveWatchColumnFormat(it.identifier as String, it.width) }
      .toList()
    val service = treeTable.project.service<LiveWatchesService>()
    service.columnFormats = columnsInfo
  }

  override fun columnAdded(e: TableColumnModelEvent) {
    saveColumnInfo()
  }

  override fun columnRemoved(e: TableColumnModelEvent) {
    saveColumnInfo()
  }

  override fun columnMoved(e: TableColumnModelEvent) {
    saveColumnInfo()
  }

  override fun columnMarginChanged(e: ChangeEvent) {
    saveColumnInfo()
  }

  /**
   * Selection changes don't touch order or width, so nothing is saved.
   */
  override fun columnSelectionChanged(e: ListSelectionEvent?) {
  }
}
