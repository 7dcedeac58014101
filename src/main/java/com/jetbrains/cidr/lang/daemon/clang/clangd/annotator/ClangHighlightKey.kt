/*
 * Value key for a highlight, built from its range, its clang diagnostic ID and its message.
 * Highlights whose problem group is not a ClangProblemGroup get a null ID.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.codeInsight.daemon.impl.HighlightInfo

data class ClangHighlightKey(
  val startOffset: Int,
  val endOffset: Int,
  val id: String?,
  val diagMessage: String?) {
  constructor(info: HighlightInfo) : this(
    info.startOffset,
    info.endOffset,
    (info.problemGroup as? ClangProblemGroup)?.diagnosticID,
    info.description)

}
