// Stand-in for the host SQL formatter's helpers over node and block lists.
@file:JvmName("SqlFormatterNodes")
package com.intellij.sql.formatter.model

import com.intellij.lang.ASTNode
import com.intellij.psi.tree.IElementType

/** Index in [from, to) of the node of [type] after [skip] earlier ones; [to] when there is none. */
fun List<ASTNode>.indexOf(type: IElementType, skip: Int, from: Int, to: Int): Int {
  var left = skip
  for (i in from until to) {
    if (this[i].elementType === type && left-- == 0) return i
  }
  return to
}

fun filter(blocks: List<SqlBlock>, role: BlockRole): List<SqlBlock> = blocks.filter { it.role == role }
