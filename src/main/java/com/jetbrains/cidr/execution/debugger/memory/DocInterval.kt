package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.TextRange

/**
 * Access to some subrange of the [Document] through a [RangeMarker].
 *
 * @property rangeMarker The [RangeMarker] used to reference a subrange of the [document].
 */
interface DocInterval : Interval {
  override val range: AddressRange
 
  val rangeMarker: RangeMarker

  val document: Document get() = rangeMarker.document

  val textRange: TextRange
    get() {
      // This fails fast on a disposed or removed marker instead of returning stale offsets.
      check(rangeMarker.isValid) { "Invalid RangeMarker: $rangeMarker" }
      return TextRange(rangeMarker.startOffset, rangeMarker.endOffset)
    }
}
