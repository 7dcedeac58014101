/*
 * Picks formatter blocks for SQL Server. Alias-type and table-type creation statements both get
 * the shared SqlCreateTypeBlock. Any other element type gets whatever block the base helper
 * chooses.
 */
package com.intellij.sql.dialects.mssql.formatter

import com.intellij.psi.tree.IElementType
import com.intellij.sql.dialects.mssql.MsElementTypes
import com.intellij.sql.formatter.SqlFormatterHelper
import com.intellij.sql.formatter.model.SqlBlock
import com.intellij.sql.formatter.model.SqlCreateTypeBlock

class MsFormatterHelper : SqlFormatterHelper() {
  override fun instantiateBlock(type: IElementType): SqlBlock? =
    when (type) {
      MsElementTypes.Stubs.MSSQL_CREATE_ALIAS_TYPE_STATEMENT,
      MsElementTypes.Stubs.MSSQL_CREATE_TABLE_TYPE_STATEMENT ->
        SqlCreateTypeBlock()
      else -> super.instantiateBlock(type)
    }
}
