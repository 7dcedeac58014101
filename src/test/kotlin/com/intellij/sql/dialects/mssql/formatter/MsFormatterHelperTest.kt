/*
 * Checks that the helper builds a SqlCreateTypeBlock for the alias and table create-type statement
 * types and returns null for an element type it has no block for.
 */
package com.intellij.sql.dialects.mssql.formatter

import com.intellij.psi.tree.IElementType
import com.intellij.sql.dialects.mssql.MsElementTypes
import com.intellij.sql.formatter.model.SqlCreateTypeBlock
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MsFormatterHelperTest {
  @Test
  fun `alias and table types use the create-type block, others fall back`() {
    val helper = MsFormatterHelper()
    assertInstanceOf(SqlCreateTypeBlock::class.java, helper.instantiateBlock(MsElementTypes.Stubs.MSSQL_CREATE_ALIAS_TYPE_STATEMENT))
    assertInstanceOf(SqlCreateTypeBlock::class.java, helper.instantiateBlock(MsElementTypes.Stubs.MSSQL_CREATE_TABLE_TYPE_STATEMENT))
    // A type created here, so the helper can hold no mapping for it.
    assertNull(helper.instantiateBlock(IElementType("OTHER")))
  }
}
