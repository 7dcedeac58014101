// Stand-in for the host database tool's grid model: the columns a grid shows.
package com.intellij.database.datagrid

interface GridModel {
  val columnsAsIterable: Iterable<DataConsumer.Column>
}
