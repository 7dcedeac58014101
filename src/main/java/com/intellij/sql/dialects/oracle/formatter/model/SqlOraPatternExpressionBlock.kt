/*
 * Oracle row pattern expressions use context.makeSafeSpacing() between every pair of children.
 */
package com.intellij.sql.dialects.oracle.formatter.model

import com.intellij.formatting.Spacing
import com.intellij.sql.formatter.model.SqlBlock
import com.intellij.sql.formatter.model.SqlNodeBlock

class SqlOraPatternExpressionBlock : SqlNodeBlock() {
  override fun decideSpacing(block1: SqlBlock, block2: SqlBlock): Spacing? = context.makeSafeSpacing()
}
