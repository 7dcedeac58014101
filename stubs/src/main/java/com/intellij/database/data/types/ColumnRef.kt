// Stand-in for the host database tool's ColumnRef: a grid column a filter predicate names.
package com.intellij.database.data.types

import com.intellij.database.datagrid.DataConsumer

interface ColumnRef {
  val name: String
}

/** A column of a query result. */
class ConsumerColumnRef(val col: DataConsumer.Column) : ColumnRef {
  override val name: String get() = col.name
}

/** The result column behind the reference, where there is one. */
fun ColumnRef.getDescriptor(): DataConsumer.Column? = (this as? ConsumerColumnRef)?.col
