/*
 * Checks the quoted code block. determineRole maps the custom left quote, a block statement and
 * the custom right quote to PREFIX, BODY and SUFFIX. With ROUTINE_PG_L_QUOTE_WRAP_AFTER on,
 * configureFormattingAttributes wraps and indents only the body. Part is a bare SqlBlock with a
 * fixed role, so the roles are set directly rather than derived from nodes.
 */
package com.intellij.sql.dialects.postgres.formatter.model

import com.intellij.formatting.WrapType
import com.intellij.lang.ASTNode
import com.intellij.psi.tree.IElementType
import com.intellij.sql.formatter.model.BlockRole
import com.intellij.sql.formatter.model.NORMAL_INDENT
import com.intellij.sql.formatter.model.SqlBlock
import com.intellij.sql.psi.SqlCompositeElementTypes
import com.intellij.sql.psi.SqlTokens
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class SqlPgQuotedCodeBlockTest {
  /**
   * A fake node exposing only its element type, which is the input determineRole is called with.
   */
  private fun node(type: IElementType) = object : ASTNode {
    override fun getElementType() = type
  }

  private class Part(role: BlockRole) : SqlBlock() {
    init { myRole = role }
  }

  @Test
  fun `quotes and body get their roles and only the enabled wraps`() {
    val block = SqlPgQuotedCodeBlock()
    assertEquals(BlockRole.PREFIX, block.determineRole(node(SqlTokens.SQL_CUSTOM_LQUOTE)))
    assertEquals(BlockRole.BODY, block.determineRole(node(SqlCompositeElementTypes.SQL_BLOCK_STATEMENT)))
    assertEquals(BlockRole.SUFFIX, block.determineRole(node(SqlTokens.SQL_CUSTOM_RQUOTE)))

    val prefix = Part(BlockRole.PREFIX)
    val body = Part(BlockRole.BODY)
    val suffix = Part(BlockRole.SUFFIX)
    // Nested blocks are added by hand in prefix, body, suffix order, with no nodes parsed.
    block.nestedBlocks += listOf(prefix, body, suffix)
    // Set before configuring, because the body's ALWAYS wrap is expected with this setting on.
    block.context.sql.ROUTINE_PG_L_QUOTE_WRAP_AFTER = true
    block.configureFormattingAttributes()
    // Neither quote gets a wrap object.
    assertNull(prefix.myWrap)
    assertEquals(WrapType.ALWAYS, body.myWrap.type)
    assertSame(NORMAL_INDENT, body.myIndent)
    assertNull(suffix.myWrap)
  }
}
