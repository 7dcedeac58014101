// Stand-in for the host SQL formatter's SqlRangeBlock: a block over a run of sibling nodes rather than one node.
package com.intellij.sql.formatter.model

import com.intellij.lang.ASTNode

open class SqlRangeBlock : SqlNodeBlock() {
  fun setup(parent: SqlNodeBlock?, nodes: List<ASTNode>) {
    this.parent = parent
    produceNestedBlocks(nodes)
  }
}
