/*
 * Ties a memory data region to a span of document text through a range marker, which moves as
 * edits shift offsets. The address range comes from the data region, and the line span is read
 * back from the marker. Deletion removes the text before disposing the marker.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.TextRange

abstract class AbstractDocRegion<T>(
    document: Document,
    textRange: TextRange    ,
    final override val dataRegion: CidrMemoryData.DataRegion<T>
) : DocRegion<T> {
  /**
   * Created once from the given range, then kept in step by the document as text changes around
   * it.
   */
  final override val rangeMarker: RangeMarker = document.createRangeMarker(textRange)

  final override val range: AddressRange get() = dataRegion.range

  override fun getLineRangeInDocument(): IntRange {
    // Fails rather than read offsets from a marker the document no longer tracks.
    check(rangeMarker.isValid) { "Region is disposed or otherwise removed from the Document" }
    val regionStartLineNumber: Int = document.getLineNumber(rangeMarker.startOffset)
    val regionEndLineNumber: Int = document.getLineNumber(rangeMarker.endOffset)

    return regionStartLineNumber..regionEndLineNumber
  }

  override fun deleteFromDocument() {
    // A repeated call does nothing, since dispose leaves the marker invalid.
    if (rangeMarker.isValid) {
      document.deleteString(rangeMarker.startOffset, rangeMarker.endOffset)
      dispose()
    }
  }

  protected open fun dispose() {
    if (rangeMarker.isValid) {
      rangeMarker.dispose()
    }
  }

  companion object {
    // Runs the block with both greediness flags set to the value, restoring them afterwards.
    internal inline fun <R> RangeMarker.withMarkerGreedy(value: Boolean, block: () -> R): R {
      val savedToLeft = isGreedyToLeft
      val savedToRight = isGreedyToRight
      isGreedyToLeft = value
      isGreedyToRight = value

      return try {
        block()
      } finally {
        isGreedyToLeft = savedToLeft
        isGreedyToRight = savedToRight
      }
    }
  }
}
