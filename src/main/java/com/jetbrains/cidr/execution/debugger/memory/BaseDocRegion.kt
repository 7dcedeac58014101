package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.util.TextRange
import com.intellij.util.Processor
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.Data
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataEntry
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataRegion

/**
 * Doc region rendering the entries of a [DataRegion] into a subrange of the [Document].
 *
 * @property data The data of the rendered [DataRegion].
 * @param reallocatedSpace The regions whose content gets replaced by this region.
 * The reallocated space must be a superset of this region's address range.
 */
abstract class BaseDocRegion<T>(
  document: Document,
  textRange: TextRange,
  dataRegion: DataRegion<T>,
  reallocatedSpace: AddressSpace<DocRegion<T>>
) : AbstractDocRegion<T>(
  document, textRange, dataRegion
) {

  protected val data: Data<T> = dataRegion.data

  init {
    // The reallocated space must cover at least this region's address range, or old content
    // outside it would be left in the document.
    require(reallocatedSpace.range.contains(range))

    // Load errors cannot be rendered by this class.
    require(dataRegion !is DataRegion.Completed.LoadError)

    // The old text is reused only when exactly one old region is being replaced and it has the
    // same class and address range.
    val seamlessRegionUpdate = reallocatedSpace.intervals.singleOrNull()
      ?.takeIf { it.javaClass == this.javaClass && it.range == this.range } as? BaseDocRegion<*>

    rangeMarker.withMarkerGreedy(true) {
      if (seamlessRegionUpdate != null) {
        doRenderSeamless(seamlessRegionUpdate)
      }
      else {
        doRenderReallocated(reallocatedSpace)
      }
    }

    // Rendering must leave non-empty text; later offset lookups and segment splitting rely on the
    // marker spanning some text.
    check(rangeMarker.startOffset != rangeMarker.endOffset) { "DocRegion text range is empty after rendering" }
  }

  //region Rendering

  /**
   * Renders this region in place of the given region of the same type and range.
   * If the rendered text length matches the current one, only the segments between range markers are replaced.
   */
  protected open fun doRenderSeamless(oldRegion: BaseDocRegion<*>) {
    val sb = StringBuilder()
    renderHeader(sb)
    data.entries.forEach { entry ->
      renderEntry(sb, entry)
    }
    renderFooter(sb)
    // With equal lengths, offsets of markers inside the old text still line up with the new text,
    // so only the segments between them are rewritten.
    if (oldRegion.textRange.length == sb.length) {
      oldRegion.replaceSafely(sb)
    }
    else {
      document.replaceString(rangeMarker.startOffset, rangeMarker.endOffset, sb)
    }
  }

  private fun doRenderReallocated(reallocatedSpace: AddressSpace<DocRegion<T>>) {
    // Region text is collected in a StringBuilder and written to the document in as few operations as possible.
    var lastOffset = rangeMarker.startOffset
    val newText = buildString {
      renderHeader(this)
      for (dataEntry in data.entries) {
        for (reallocatedRegion in reallocatedSpace[dataEntry.range].filterRegions()) {
          // Flush the rendered text to the document before deleting the reallocated region.
          require(reallocatedRegion.document === document)
          // Text built so far is written before the reallocated region is deleted, so it lands at
          // the right offset; the buffer is then cleared.
          document.insertString(lastOffset, this)
          lastOffset += this.length
          setLength(0)
          reallocatedRegion.deleteFromDocument()
        }
        renderEntry(this, dataEntry)
      }
      renderFooter(this)
    }
    // Whatever old text remains after the deletions, up to the marker's end, is replaced by the
    // tail still held in the buffer.
    document.replaceString(lastOffset, rangeMarker.endOffset, newText)
  }

  private fun replaceSafely(sb: StringBuilder) {
    if (rangeMarker.isValid) {
      val docEx = document as DocumentEx
      val offset = rangeMarker.startOffset

      // Each segment is replaced by the slice of new text at the same relative offsets; this is
      // valid only because both texts have the same length.
      for ((start, end) in docEx.getProtectedRanges(offset, rangeMarker.endOffset)) {
        docEx.replaceString(start, end, sb.substring(start - offset, end - offset))
      }
      dispose()
    }
  }

  override fun deleteFromDocument() {
    if (rangeMarker.isValid) {
      val docEx = document as DocumentEx

      // Segments are deleted from last to first, so earlier start and end offsets are not shifted
      // by later deletions.
      for ((start, end) in docEx.getProtectedRanges(rangeMarker.startOffset, rangeMarker.endOffset).reversed()) {
        docEx.deleteString(start, end)
      }
      // Segment boundaries include both ends of the marker, so deleting every segment must empty
      // the region.
      check(textRange.isEmpty) { "DocRegion text range is not empty after deleting it" }
      dispose()
    }
  }

  private fun DocumentEx.getProtectedRanges(startOffset: Int, endOffset: Int): List<TextRange> {
    val protectedOffsets: MutableSet<Int> = mutableSetOf()

    val length = endOffset - startOffset
    if (length == 0) return emptyList()

    // IntRange is inclusive, so marker bounds exactly at endOffset are also collected.
    val range = IntRange(startOffset, endOffset)
    val processor = Processor<RangeMarker> { eachMarker ->
      if (eachMarker.startOffset in range) protectedOffsets += (eachMarker.startOffset - startOffset)
      if (eachMarker.endOffset in range) protectedOffsets += (eachMarker.endOffset - startOffset)
      true
    }
    processRangeMarkersOverlappingWith(startOffset, endOffset, processor)

    // Highlighters in every editor that shows this document also split segments.
    for (editor in EditorFactory.getInstance().editors(this)) {
      (editor as? EditorEx)?.markupModel?.processRangeHighlightersOverlappingWith(startOffset, endOffset, processor)
    }

    // The region's own marker supplies relative offsets 0 and length.
    assert(0 in protectedOffsets)
    assert(length in protectedOffsets)
    // For example, offsets {0, 4, 10} with startOffset 100 give ranges 100..104 and 104..110.
    return protectedOffsets
      .sorted()
      .zipWithNext { current, next -> TextRange(current, next).shiftRight(startOffset) }
  }

  /**
   * Renders contents of this [BaseDocRegion] to the given [buffer] based on the [dataEntry] that intersects
   * with this region and is fully contained inside [Data] of this region.
   */
  protected abstract fun renderEntry(buffer: Appendable, dataEntry: DataEntry<out T>)

  /**
   * Renders contents of this [BaseDocRegion] before all data entries are rendered.
   */
  protected open fun renderHeader(buffer: Appendable) {}

  /**
   * Renders contents of this [BaseDocRegion] after all data entries are rendered.
   */
  protected open fun renderFooter(buffer: Appendable) {}

  //endregion

  //region Layout

  /**
   * Returns address of the entry rendered at the given line number.
   */
  protected abstract fun getAddressForLineNumberInsideRegion(lineNumber: Int): Address?

  /**
   * Returns the line number of the given address relative to the first line of this region.
   */
  protected abstract fun getLineNumberInsideRegion(address: Address): Int

  protected open fun getOffsetInsideLine(address: Address, lineNumber: Int): Int = 0
  //endregion

  //region DocRegion/Doc mapping

  /**
   * If [line] is out of the region line range, it is coerced into that range.
   */
  override fun getAddressForLineNumberInDocument(line: Int): Address? {
    val regionLineRange = getLineRangeInDocument()
    val lineNumber = line.coerceIn(regionLineRange)
    if (lineNumber != line) {
      CidrDebuggerLog.LOG.warn("Line number $line is outside the region line range $regionLineRange")
    }

    val lineNumberInsideRegion = lineNumber - regionLineRange.start
    return getAddressForLineNumberInsideRegion(lineNumberInsideRegion)
  }

  /**
   * Falls back to the first line of the region if [address] is outside of the region range.
   */
  override fun getLineNumberInDocument(address: Address): Int {
    check(rangeMarker.isValid) { "Region is disposed or otherwise removed from the Document" }

    val regionLineNumber = document.getLineNumber(rangeMarker.startOffset)
    val lineNumberInsideRegion = if (address !in range) 0 else getLineNumberInsideRegion(address)
    // Clamped so the result is always a valid line index, or 0 when the document has no lines.
    val lineNumberInDocument = (regionLineNumber + lineNumberInsideRegion)
      .coerceAtMost(document.lineCount - 1)
      .coerceAtLeast(0)
    if (regionLineNumber + lineNumberInsideRegion != lineNumberInDocument) {
      CidrDebuggerLog.LOG.warn("Computed line number $regionLineNumber+$lineNumberInsideRegion is outside the document boundary $lineNumberInDocument")
    }
    return lineNumberInDocument
  }

  override fun getOffsetInDocument(address: Address): Int {
    val lineNumber = getLineNumberInDocument(address)
    val offsetInLine = getOffsetInsideLine(address, lineNumber)

    // For an empty document the value is clamped first to -1 and then to 0.
    return (document.getLineStartOffset(lineNumber) + offsetInLine)
      .coerceAtMost(document.textLength - 1)
      .coerceAtLeast(0)
  }

  //endregion

  override fun toString(): String = "${javaClass.simpleName}(range=$range, myRangeMarker=$rangeMarker)"

  companion object {
    /**
     * These let protected ranges be destructured into start and end in for loops.
     */
    private operator fun TextRange.component1(): Int = startOffset

    private operator fun TextRange.component2(): Int = endOffset
  }
}
