/*
 * Formats Oracle package-style statements as a header up to AS or IS, a content block of
 * declarations, and a tail from END on. produceNestedBlocks must run first, because it records the
 * content block that configureFormattingAttributes then wraps and indents.
 */
package com.intellij.sql.dialects.oracle.formatter.model

import com.intellij.formatting.Indent
import com.intellij.formatting.WrapType
import com.intellij.lang.ASTNode
import com.intellij.psi.stubs.IStubElementType
import com.intellij.sql.formatter.model.BlockRole
import com.intellij.sql.formatter.model.NONE_INDENT
import com.intellij.sql.formatter.model.NORMAL_INDENT
import com.intellij.sql.formatter.model.SqlBlock
import com.intellij.sql.formatter.model.SqlKeyword
import com.intellij.sql.formatter.model.SqlNodeBlock
import com.intellij.sql.formatter.model.SqlRangeBlock
import com.intellij.sql.formatter.model.filter
import com.intellij.sql.formatter.model.indexOf
import com.intellij.sql.psi.SqlCommonKeywords
import com.intellij.sql.psi.SqlCompositeElementTypes

class SqlOraPackageBlock : SqlNodeBlock() {
  private var contentBlock: SqlOraPackageContentBlock? = null

  override fun produceNestedBlocks(nodes: List<ASTNode>) {
    val n = nodes.size
    val i = nodes.indexOf(SqlCommonKeywords.SQL_AS, 0, 0, n-1)
    // p1 is one past the smaller of the AS and IS positions, and p2 is the END position. If that
    // keyword is at 3 and END at 6, nodes 0–3 are the header, 4–5 the content, and 6 onward the
    // tail.
    val p1 = minOf(i, nodes.indexOf(SqlCommonKeywords.SQL_IS, 0, 0, n-1)) + 1
    val p2 = nodes.indexOf(SqlCommonKeywords.SQL_END, 0, 0, n)
    if (p1 > 0) super.produceNestedBlocks(nodes.subList(0, p1))
    // With nothing between the keyword and END, no content block is made and contentBlock stays
    // null, so the later wrap and indent steps skip it.
    if (p2 > p1) {
      val block = SqlOraPackageContentBlock()
      block.setup(this, nodes.subList(p1, p2))
      contentBlock = block
      nestedBlocks.add(block)
    }
    if (p2 < n) super.produceNestedBlocks(nodes.subList(p2, n))
  }

  override fun configureFormattingAttributes() {
    // One ALWAYS wrap is shared by END, by the content block, and by AS or IS only when
    // ROUTINE_AS_WRAP is set. Of these, only the content block is indented.
    val w = makeWrap(WrapType.ALWAYS)
    nestedBlocks.firstOrNull { it is SqlKeyword && (it.elementType === SqlCommonKeywords.SQL_AS || it.elementType === SqlCommonKeywords.SQL_IS) }?.let {
      it.myWrap = if (context.sql.ROUTINE_AS_WRAP) w else null
      it.myIndent = NONE_INDENT
    }
    nestedBlocks.firstOrNull { it is SqlKeyword && it.elementType === SqlCommonKeywords.SQL_END }?.let {
      it.myWrap = w
      it.myIndent = NONE_INDENT
    }
    contentBlock?.myWrap = w
    contentBlock?.myIndent = NORMAL_INDENT
  }

  override fun userRequiresExpand(): Boolean = true
}

private class SqlOraPackageContentBlock : SqlRangeBlock() {
  /**
   * Stub-typed and generic children count as ELEMENT, so each one gets the shared ALWAYS wrap and
   * starts its own line.
   */
  override fun determineRole(node: ASTNode): BlockRole =
    when (node.elementType) {
      is IStubElementType<*, *> -> BlockRole.ELEMENT
      SqlCompositeElementTypes.SQL_GENERIC_ELEMENT -> BlockRole.ELEMENT
      else -> super.determineRole(node)
    }

  override fun defaultChildIndent(block: SqlBlock): Indent = NONE_INDENT

  override fun userRequiresExpand(): Boolean = true

  override fun configureFormattingAttributes() {
    val w = makeWrap(WrapType.ALWAYS, false)
    filter(nestedBlocks, BlockRole.ELEMENT).forEach { it.myWrap = w }
  }
}
