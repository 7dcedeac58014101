// Stand-in for the host SQL formatter's SqlNodeBlock: a block over a syntax node with nested blocks.
package com.intellij.sql.formatter.model

import com.intellij.formatting.Indent
import com.intellij.formatting.Spacing
import com.intellij.formatting.Wrap
import com.intellij.formatting.WrapType
import com.intellij.lang.ASTNode

open class SqlNodeBlock : SqlBlock() {
  val context = SqlFormattingContext()
  val nestedBlocks: MutableList<SqlBlock> = mutableListOf()

  open fun whetherToFlatten(node: ASTNode): Boolean = false
  open fun determineRole(node: ASTNode): BlockRole = BlockRole.NONE
  open fun defaultChildIndent(block: SqlBlock): Indent? = null
  open fun configureFormattingAttributes() {}
  open fun decideSpacing(block1: SqlBlock, block2: SqlBlock): Spacing? = null
  fun makeWrap(type: WrapType): Wrap = Wrap(type)
}
