/*
 * Supplies grid column children only at the top level (null prefix), listing every column of the
 * grid's data model, mutations included, keyed by column name; any non-null prefix yields nothing.
 */
package com.intellij.database.dialects.generic

import com.intellij.database.console.GridColumnStructureProvider
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.run.ui.DataAccessType

class BaseColumnStructureProvider(private val grid: DataGrid) : GridColumnStructureProvider {
  override fun getChildren(prefix: String?, row: DataConsumer.Row): Sequence<Pair<String, DataConsumer.Column>> {
    if (prefix != null) return emptySequence()

    val dataModel = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS)

    val columns = dataModel.columnsAsIterable
    return columns.asSequence().map { Pair(it.name, it) }
  }
}
