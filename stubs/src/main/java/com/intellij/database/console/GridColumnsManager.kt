// Stand-in for the host database tool's GridColumnsManager: turns fetched data into grid rows and columns.
package com.intellij.database.console

import com.intellij.database.datagrid.DataConsumer

interface GridColumnsManager {
  fun createRow(realIdx: Int, data: Array<out Any?>): DataConsumer.Row

  fun getColumns(): Array<DataConsumer.Column>
}
