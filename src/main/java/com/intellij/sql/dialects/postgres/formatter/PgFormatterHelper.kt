/*
 * Maps PostgreSQL element types to formatter block models by overriding the generic factory.
 * Lazily parsed routine bodies, trigger creation and type creation get dedicated blocks, and every
 * other type falls back to the base helper's mapping.
 */
package com.intellij.sql.dialects.postgres.formatter

import com.intellij.psi.tree.IElementType
import com.intellij.sql.dialects.postgres.PgElementTypes
import com.intellij.sql.dialects.postgres.formatter.model.SqlPgQuotedCodeBlock
import com.intellij.sql.formatter.SqlFormatterHelper
import com.intellij.sql.formatter.model.SqlBlock
import com.intellij.sql.formatter.model.SqlCodeFlowBlock
import com.intellij.sql.formatter.model.SqlCreateTypeBlock
import com.intellij.sql.formatter.model.SqlTriggerBlock

class PgFormatterHelper : SqlFormatterHelper() {
  override fun instantiateBlock(type: IElementType): SqlBlock? {
    return when (type) {
      // The outer lazy node gets the quoted model, which flattens the inner lazy node. The inner
      // node is given a code-flow block when it is created on its own.
      PgElementTypes.Misc.PG_LAZY_CODE_BLOCK_PARENT -> SqlPgQuotedCodeBlock()
      PgElementTypes.Misc.PG_LAZY_CODE_BLOCK -> SqlCodeFlowBlock()
      PgElementTypes.Stubs.PG_CREATE_TRIGGER_STATEMENT -> SqlTriggerBlock()
      PgElementTypes.Stubs.PG_CREATE_TYPE_STATEMENT -> SqlCreateTypeBlock()
      else -> super.instantiateBlock(type)
    }
  }
}
