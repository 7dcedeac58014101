// Stand-in for the host database tool's DomainRegistry: the column type domains of a database, found by a result column's type name.
package com.intellij.database.data.types

import com.intellij.database.Dbms
import com.intellij.database.data.types.domain.Domain
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.util.Version

class DomainRegistry(private val domains: List<Domain>) {
  fun getDomain(column: DataConsumer.Column): Domain? = domains.firstOrNull { it.name.equals(column.typeName, ignoreCase = true) }

  companion object {
    /** No database's domains are loaded without the host. */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun get(dbms: Dbms, version: Version?): DomainRegistry? = null
  }
}
