/*
 * Picks formatter blocks for Oracle nodes. Package, package body and type body statements share
 * the package layout, and type creation uses the common type block. Conditional flag references
 * format as identifiers, and wrapped clauses and row pattern expressions get their own blocks.
 * Every other type goes to the base helper.
 */
package com.intellij.sql.dialects.oracle.formatter

import com.intellij.psi.tree.IElementType
import com.intellij.sql.dialects.oracle.OraElementTypes
import com.intellij.sql.dialects.oracle.formatter.model.OraWrappedClauseBlock
import com.intellij.sql.dialects.oracle.formatter.model.SqlOraPackageBlock
import com.intellij.sql.dialects.oracle.formatter.model.SqlOraPatternExpressionBlock
import com.intellij.sql.formatter.SqlFormatterHelper
import com.intellij.sql.formatter.model.SqlBlock
import com.intellij.sql.formatter.model.SqlCreateTypeBlock
import com.intellij.sql.formatter.model.SqlIdentifierBlock

class OraFormatterHelper : SqlFormatterHelper() {
  override fun instantiateBlock(type: IElementType): SqlBlock? =
    when (type) {
      OraElementTypes.Stubs.ORA_CREATE_PACKAGE_STATEMENT,
      OraElementTypes.Stubs.ORA_CREATE_PACKAGE_BODY_STATEMENT,
      OraElementTypes.Stubs.ORA_CREATE_TYPE_BODY_STATEMENT ->
        SqlOraPackageBlock()
      OraElementTypes.Stubs.ORA_CREATE_TYPE_STATEMENT ->
        SqlCreateTypeBlock()
      OraElementTypes.Stubs.ORA_CONDITIONAL_FLAG_REFERENCE -> SqlIdentifierBlock()
      OraElementTypes.Misc.ORA_WRAPPED_CLAUSE -> OraWrappedClauseBlock()
      OraElementTypes.Misc.ORA_ROW_PATTERN_EXPRESSION -> SqlOraPatternExpressionBlock()
      else -> super.instantiateBlock(type)
    }
}
