/*
 * Checks how the hierarchical provider splits dotted column names into levels. It uses a minimal
 * grid whose model only lists five columns.
 */
package com.intellij.database.dialects.base

import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridModel
import com.intellij.database.run.ReservedCellValue
import com.intellij.database.run.ui.DataAccessType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HierarchicalColumnStructureProviderTest {
  private val columns = listOf("a", "a.b", "a.b.c", "a.d.e", "x.y").mapIndexed { i, name -> DataConsumer.Column(i, name) }
  private val grid = object : DataGrid {
    override fun getDataModel(type: DataAccessType) = object : GridModel {
      override val columnsAsIterable: Iterable<DataConsumer.Column> = columns
    }
  }
  /**
   * The row's values line up with the columns; the last one is the UNSET marker.
   */
  private val row = DataConsumer.Row(0, arrayOf<Any?>(1, 2, 3, 4, ReservedCellValue.UNSET))

  @Test
  fun `children are the distinct next segments, paired with a column only on an exact name`() {
    val provider = HierarchicalColumnStructureProvider(grid)
    // x is missing at the top level because its only column, x.y, holds UNSET in this row.
    assertEquals(listOf("a" to columns[0]), provider.getChildren(null, row).toList())
    // Under a, b matches column a.b exactly, while d exists only as a prefix of a.d.e and so has
    // no column; a.b.c adds no second b.
    assertEquals(listOf("b" to columns[1], "d" to null), provider.getChildren("a", row).toList())
    assertEquals(emptyList<Any>(), provider.getChildren("x", row).toList())
  }
}
