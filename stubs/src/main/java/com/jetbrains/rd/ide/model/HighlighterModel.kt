// Stand-in for the host's rd highlighter model: a highlighter the backend asks the editor to show, at its offsets in a document version.
package com.jetbrains.rd.ide.model

open class HighlighterModel(
  val layer: Int,
  val isExactRange: Boolean,
  val documentVersion: Long,
  val isGreedyToLeft: Boolean,
  val isGreedyToRight: Boolean,
  val isPersistent: Boolean,
  val textToHighlight: String?,
  val textAttributesKey: String?,
  val id: Long,
  val properties: Map<String, String>,
  val start: Int,
  val end: Int
)
