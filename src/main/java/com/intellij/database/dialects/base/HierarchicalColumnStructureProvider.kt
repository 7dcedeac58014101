/*
 * Lists, for one row, the child nodes found under a dotted column-name prefix, reading the grid
 * model with pending mutations included. Columns whose cell in that row is UNSET are skipped. With
 * a null prefix every column name is split from its start; otherwise only names beginning
 * "prefix." are split, from just after that dot. Each node is paired with its column only when the
 * column's full name equals the node path, and distinctBy keeps the first pair for each node name.
 */
package com.intellij.database.dialects.base

import com.intellij.database.console.GridColumnStructureProvider
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.run.ReservedCellValue
import com.intellij.database.run.ui.DataAccessType

class HierarchicalColumnStructureProvider(private val grid: DataGrid) : GridColumnStructureProvider {
  override fun getChildren(prefix: String?, row: DataConsumer.Row): Sequence<Pair<String, DataConsumer.Column?>> {
    val model = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS)
    return model.columnsAsIterable.asSequence()
      .mapNotNull { c ->
        when {
          c.getValue(row) == ReservedCellValue.UNSET -> return@mapNotNull null
          prefix == null -> getNextNode(c.name, 0).let { it to (c.takeIf { _ -> c.name == it }) }
          c.name.startsWith("$prefix.") -> getNextNode(c.name, prefix.length + 1).let { it to (c.takeIf { _ -> c.name == "$prefix.$it" }) }
          else -> null
        }
      }.distinctBy { it.first }
  }
}
