/*
 * Lays out an Oracle wrapped clause. Children get no indent, and decideSpacing returns null for
 * every pair. A child whose element type prints as ORA_WRAPPED_BODY becomes an
 * OraWrappedBodyBlock.
 */
package com.intellij.sql.dialects.oracle.formatter.model

import com.intellij.formatting.Indent
import com.intellij.lang.ASTNode
import com.intellij.sql.formatter.model.NONE_INDENT
import com.intellij.sql.formatter.model.SqlBlock
import com.intellij.sql.formatter.model.SqlNodeBlock

class OraWrappedClauseBlock : SqlNodeBlock() {
  override fun makeBlock(node: ASTNode): SqlBlock =
    if (node.elementType.toString() == "ORA_WRAPPED_BODY") OraWrappedBodyBlock().also { it.setup(this, node) } else super.makeBlock(node)

  override fun defaultChildIndent(block: SqlBlock): Indent = NONE_INDENT

  override fun decideSpacing(block1: SqlBlock, block2: SqlBlock): Nothing? =
    null
}
