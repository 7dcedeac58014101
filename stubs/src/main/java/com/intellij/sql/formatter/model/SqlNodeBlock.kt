// Stand-in for the host SQL formatter's SqlNodeBlock: a block over a syntax node with nested blocks.
package com.intellij.sql.formatter.model

import com.intellij.formatting.Indent
import com.intellij.formatting.Spacing
import com.intellij.formatting.Wrap
import com.intellij.formatting.WrapType
import com.intellij.lang.ASTNode
import com.intellij.psi.tree.IElementType
import com.intellij.sql.psi.SqlKeywordTokenType

open class SqlNodeBlock : SqlBlock() {
  val context = SqlFormattingContext()
  val nestedBlocks: MutableList<SqlBlock> = mutableListOf()

  open fun whetherToFlatten(node: ASTNode): Boolean = false
  open fun determineRole(node: ASTNode): BlockRole = BlockRole.NONE
  open fun defaultChildIndent(block: SqlBlock): Indent? = null
  open fun configureFormattingAttributes() {}
  open fun decideSpacing(block1: SqlBlock, block2: SqlBlock): Spacing? = null
  fun makeWrap(type: WrapType): Wrap = Wrap(type)
  fun makeWrap(type: WrapType, @Suppress("UNUSED_PARAMETER") wrapFirstElement: Boolean): Wrap = Wrap(type)
  open fun userRequiresExpand(): Boolean = false

  var parent: SqlNodeBlock? = null
  var node: ASTNode? = null
  val elementType: IElementType? get() = node?.elementType

  /** Takes [node] as this block's node and builds the blocks of its children. */
  fun setup(parent: SqlNodeBlock?, node: ASTNode) {
    this.parent = parent
    this.node = node
    produceNestedBlocks(node.getChildren(null).toList())
  }

  /** One block per node, with the role this block gives it. */
  open fun produceNestedBlocks(nodes: List<ASTNode>) {
    for (child in nodes) nestedBlocks.add(makeBlock(child).also { it.myRole = determineRole(child) })
  }

  /** A keyword token gets a [SqlKeyword]; any other node a plain block over its children. */
  open fun makeBlock(node: ASTNode): SqlBlock =
    (if (node.elementType is SqlKeywordTokenType) SqlKeyword() else SqlNodeBlock()).also { it.setup(this, node) }
}
