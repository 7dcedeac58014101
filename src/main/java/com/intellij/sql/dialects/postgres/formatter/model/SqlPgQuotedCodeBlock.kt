/*
 * Lays out a PostgreSQL custom-quoted routine body. Each child is classified as opening quote,
 * body statement or closing quote, and that role then picks its wrap and indent from the dialect's
 * routine settings.
 */
package com.intellij.sql.dialects.postgres.formatter.model

import com.intellij.formatting.WrapType
import com.intellij.lang.ASTNode
import com.intellij.sql.dialects.postgres.PgElementTypes
import com.intellij.sql.formatter.model.BlockRole
import com.intellij.sql.formatter.model.NONE_INDENT
import com.intellij.sql.formatter.model.NORMAL_INDENT
import com.intellij.sql.formatter.model.SqlBlock
import com.intellij.sql.formatter.model.SqlNodeBlock
import com.intellij.sql.psi.SqlCompositeElementTypes
import com.intellij.sql.psi.SqlTokens

class SqlPgQuotedCodeBlock : SqlNodeBlock() {
  override fun whetherToFlatten(node: ASTNode) = node.elementType == PgElementTypes.Misc.PG_LAZY_CODE_BLOCK

  override fun determineRole(node: ASTNode) = when (node.elementType) {
    SqlTokens.SQL_CUSTOM_LQUOTE -> BlockRole.PREFIX
    SqlCompositeElementTypes.SQL_BLOCK_STATEMENT -> BlockRole.BODY
    SqlTokens.SQL_CUSTOM_RQUOTE -> BlockRole.SUFFIX
    else -> super.determineRole(node)
  }

  /**
   * Children start unindented. Only the body is later given NORMAL_INDENT, so both quotes line up
   * with the enclosing statement.
   */
  override fun defaultChildIndent(block: SqlBlock) = NONE_INDENT

  override fun configureFormattingAttributes() {
    val s = context.sql

    // A single ALWAYS wrap is shared by every enabled position, so each setting that is on forces
    // a line break there.
    val mainWrap = makeWrap(WrapType.ALWAYS)

    for (b in nestedBlocks) {
      when (b.role) {
        BlockRole.PREFIX -> {
          b.myWrap = if (s.ROUTINE_PG_L_QUOTE_WRAP_BEFORE) mainWrap else null
        }
        BlockRole.BODY -> {
          // The "wrap after the opening quote" setting goes on the body, because a wrap before the
          // body is what breaks the line after the quote.
          b.myWrap = if (s.ROUTINE_PG_L_QUOTE_WRAP_AFTER) mainWrap else null
          b.myIndent = NORMAL_INDENT
        }
        BlockRole.SUFFIX -> {
          b.myWrap = if (s.ROUTINE_PG_R_QUOTE_WRAP_BEFORE) mainWrap else null
        }
        else -> {
        }
      }
    }
  }
}
