/*
 * Adapts the generic SQL formatter factory for SQLite. Virtual table creation reuses the ordinary
 * create-table block, and all other types go to the base helper.
 */
package com.intellij.sql.dialects.sqlite.formatter

import com.intellij.psi.tree.IElementType
import com.intellij.sql.dialects.sqlite.SqliteElementTypes
import com.intellij.sql.formatter.SqlFormatterHelper
import com.intellij.sql.formatter.model.SqlBlock
import com.intellij.sql.formatter.model.SqlCreateTableBlock

class SqliteFormatterHelper : SqlFormatterHelper() {
  override fun instantiateBlock(type: IElementType): SqlBlock? {
    return when (type) {
      SqliteElementTypes.Stubs.SQLITE_CREATE_VIRTUAL_TABLE_STATEMENT -> SqlCreateTableBlock()
      else -> super.instantiateBlock(type)
    }
  }
}
