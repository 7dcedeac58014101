/*
 * Renders a memory region whose load failed: the region's text is replaced by a newline, then "! "
 * plus the exception message and another newline. Every address in the region maps to a single
 * spot on that line.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

internal class ErrorDocRegion<ValueT>(
  document: Document,
  textRange: TextRange,
  dataRegion: CidrMemoryData.DataRegion.Completed.LoadError<ValueT>
) : AbstractDocRegion<ValueT>(document, textRange, dataRegion) {
  init {
    // The document is edited during construction, so building this object changes the document.
    document.insertString(rangeMarker.startOffset, "\n")
    // Let the marker grow over the replaced text, then restore its previous greediness
    val savedToLeft = rangeMarker.isGreedyToLeft
    val savedToRight = rangeMarker.isGreedyToRight
    // With both sides greedy, the marker keeps covering the new message after the delete empties
    // it. The finally block restores the old greediness even if an edit throws.
    rangeMarker.setGreedyToLeft(true)
    rangeMarker.setGreedyToRight(true)
    try {
      document.deleteString(rangeMarker.startOffset, rangeMarker.endOffset)
      document.insertString(rangeMarker.startOffset, "! ${dataRegion.exception.message}\n")
    }
    finally {
      rangeMarker.setGreedyToLeft(savedToLeft)
      rangeMarker.setGreedyToRight(savedToRight)
    }
  }

  override fun getOffsetInDocument(address: Address): Int {
    if (!rangeMarker.isValid) {
      throw IllegalStateException("Region is disposed or otherwise removed from the Document")
    }
    // Ignores the address: every address gets the offset one past the marker start.
    return rangeMarker.startOffset + 1
  }

  override fun getLineNumberInDocument(address: Address): Int = document.getLineNumber(getOffsetInDocument(address))

  /**
   * Only the line of range.start maps back to an address, and it maps to range.start. Every other
   * line yields null.
   */
  override fun getAddressForLineNumberInDocument(line: Int): Address? = when (line) {
    getLineNumberInDocument(range.start) -> range.start
    else -> null
  }

}
