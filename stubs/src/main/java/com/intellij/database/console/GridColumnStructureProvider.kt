// Stand-in for the host database tool's GridColumnStructureProvider: lists the child columns of a grid column path.
package com.intellij.database.console

import com.intellij.database.datagrid.DataConsumer

interface GridColumnStructureProvider {
  fun getChildren(prefix: String?, row: DataConsumer.Row): Sequence<Pair<String, DataConsumer.Column?>>
}
