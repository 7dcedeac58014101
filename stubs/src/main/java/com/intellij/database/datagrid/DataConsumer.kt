// Stand-in for the host database tool's DataConsumer: the rows and columns of a query result.
package com.intellij.database.datagrid

interface DataConsumer {
  class Row(val rowNum: Int, val values: Array<Any?>)

  class Column(val columnNum: Int, val name: String) {
    fun getValue(row: Row): Any? = row.values.getOrNull(columnNum)
  }
}
