// Stand-in for the host database tool's DataConsumer: the rows and columns of a query result.
package com.intellij.database.datagrid

import java.sql.Types

interface DataConsumer {
  open class Row(val rowNum: Int, val values: Array<out Any?>) {
    companion object {
      @JvmStatic
      fun create(rowNum: Int, values: Array<out Any?>): Row = Row(rowNum, values)
    }
  }

  class Column(val columnNum: Int, val name: String, val type: Int, val typeName: String, val clazz: String) {
    constructor(columnNum: Int, name: String) : this(columnNum, name, Types.OTHER, "", "")

    fun getValue(row: Row): Any? = row.values.getOrNull(columnNum)
  }
}
