package com.intellij.sql.dialects.oracle.formatter.model

import com.intellij.lang.ASTNode
import com.intellij.sql.formatter.model.SqlNodeBlock

/**
 * The wrapped (obfuscated) body of a unit: one opaque block whose text is left exactly as it is.
 */
class OraWrappedBodyBlock : SqlNodeBlock() {
  override fun produceNestedBlocks(nodes: List<ASTNode>) {}
}
