/*
 * Renders a region of byte memory as hex-dump text in an editor document. Each entry becomes a
 * two-digit hex cell, and blank cells pad the region back to the previous 16-byte boundary and
 * forward to the next one. A printable-character column is appended at the end of every 16-byte
 * line. The header, the entries and the footer all write through renderSingleByte, which shares
 * one ASCII buffer across those calls, so the column builds up until a line boundary flushes it.
 * Seamless re-rendering highlights the bytes that changed, markOutdated greys the whole range, and
 * the line and offset lookups repeat the same layout arithmetic to map addresses to document
 * positions.
 */
package com.jetbrains.cidr.execution.debugger.memory.hexdump

import com.intellij.codeInsight.highlighting.HighlightManager
import com.intellij.codeInsight.highlighting.HighlightManagerImpl
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.util.TextRange
import com.intellij.xdebugger.impl.ui.XDebuggerUIConstants
import com.jetbrains.cidr.execution.debugger.backend.toUnsignedHexString
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressSpace
import com.jetbrains.cidr.execution.debugger.memory.BaseDocRegion
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc
import com.jetbrains.cidr.execution.debugger.memory.DocRegion
import com.jetbrains.cidr.execution.debugger.memory.ErrorDocRegion
import com.jetbrains.cidr.execution.debugger.memory.addressRangeInclusive
import com.jetbrains.cidr.execution.debugger.memory.reminder
import com.jetbrains.cidr.execution.debugger.memory.roundDown
import com.jetbrains.cidr.execution.debugger.memory.until

/**
 * In the model, this class corresponds to a set of [AbstractHexdumpDataProvider.ByteData],
 * and in the View, it represents one or several lines of string.
 */
class CidrHexdumpRegion(
  document: Document,
  textRange: TextRange,
  dataRegion: CidrMemoryData.DataRegion<Byte>,
  reallocatedSpace: AddressSpace<DocRegion<Byte>>,
) : BaseDocRegion(document, textRange, dataRegion, reallocatedSpace) {
  /**
   * Holds the highlighters that markOutdated adds, one per open editor on each call; they are
   * released only in dispose.
   */
  private val rangeMarkersToDispose: MutableList<RangeMarker> = mutableListOf()

  override fun doRenderSeamless(oldRegion: BaseDocRegion) {
    super.doRenderSeamless(oldRegion)
    highlightChangedBytes(oldRegion)
  }

  private fun highlightChangedBytes(oldRegion: DocRegion<*>) {
    // Only a previous hexdump region that carries ByteData can be compared; any other region
    // leaves no change highlights.
    val oldData = (oldRegion as? CidrHexdumpRegion)?.data as? AbstractHexdumpDataProvider.ByteData ?: return
    val editors = EditorFactory.getInstance().getEditors(document).ifEmpty { return }
    // Entries are paired by position and must share addresses. An entry counts as changed only
    // when its old value is non-null and differs, so old 0x1F to new 0x20 is highlighted, but old
    // null to new 0x20 is not.
    val changedEntries = oldData.entries.zip(data.entries).mapNotNull { (oldEntry, newEntry) ->
      assert(oldEntry.address == newEntry.address)
      (oldEntry.value as Byte?)?.takeIf { it != newEntry.value as Byte? }?.let { newEntry }
    }
    val fgAttributes = XDebuggerUIConstants.CHANGED_VALUE_ATTRIBUTES.toTextAttributes()
    val bgAttributes = EditorColorsManager.getInstance().globalScheme.getAttributes(EditorColors.WRITE_SEARCH_RESULT_ATTRIBUTES)
    editors.forEach { editor ->
      val highlightManager = HighlightManager.getInstance(editor.project) as HighlightManagerImpl
      val hideFlags = HighlightManager.HIDE_BY_TEXT_CHANGE
      // Earlier text-change highlights are cleared first, so only the latest set of changes stays
      // visible.
      highlightManager.hideHighlights(editor, hideFlags)
      changedEntries.forEach { changedEntry ->
        val offsetInDocument = getOffsetInDocument(changedEntry.address)
        highlightManager.addRangeHighlight(
          editor, offsetInDocument, offsetInDocument + 2,
          bgAttributes, true, null)
        highlightManager.addOccurrenceHighlight(
          editor, offsetInDocument, offsetInDocument + 2,
          fgAttributes, hideFlags, null, null)
      }
    }
  }

  override fun markOutdated() {
    val commentAttributes = EditorColorsManager.getInstance().globalScheme.getAttributes(DefaultLanguageHighlighterColors.LINE_COMMENT)
    // The attributes are cloned so that changing the colours does not alter the scheme's shared
    // object.
    val fgAttributes = EditorColorsManager.getInstance().globalScheme.getAttributes(HighlighterColors.NO_HIGHLIGHTING).clone()
    fgAttributes.foregroundColor = commentAttributes.foregroundColor
    fgAttributes.backgroundColor = commentAttributes.backgroundColor
    for (editor in EditorFactory.getInstance().getEditors(document)) {
      val highlightManager = HighlightManager.getInstance(editor.project) as HighlightManagerImpl
      val hideFlags = HighlightManager.HIDE_BY_TEXT_CHANGE
      highlightManager.hideHighlights(editor, hideFlags)
      val rangeHighlighter = editor.markupModel.addRangeHighlighter(
        this.rangeMarker.startOffset, this.rangeMarker.endOffset, HighlighterLayer.CARET_ROW,
        fgAttributes, HighlighterTargetArea.EXACT_RANGE)
      // The highlighter is itself a RangeMarker, so it is kept here for dispose.
      rangeMarkersToDispose += rangeHighlighter
    }
  }

  override fun dispose() {
    super.dispose()
    rangeMarkersToDispose.forEach(RangeMarker::dispose)
  }

  /**
   * The buffer is recreated lazily if null, and otherwise the same instance is shared by the
   * header, entries and footer, which lets a line's ASCII column span all three.
   */
  private var myAsciiBuffer: StringBuilder? = StringBuilder()
  private val asciiBuffer: StringBuilder
    get() {
      if (myAsciiBuffer == null) {
        myAsciiBuffer = StringBuilder()
      }
      return myAsciiBuffer!!
    }

  override fun renderHeader(buffer: Appendable) {
    val start = data.range.start
    // For example, start 0x1005 gives a remainder of 5, so blank cells are drawn for
    // 0x1000..0x1004 and the first byte lands in its own column. An aligned start gives an empty
    // range.
    val missingStartBytesNumber = reminder(start, LINE_BYTES)
    val missingStartRange = (start - missingStartBytesNumber) until start
    for (address in missingStartRange) {
      renderSingleByte(buffer, address, null, asciiBuffer)
    }
  }

  override fun renderFooter(buffer: Appendable) {
    val endInclusive = data.range.endInclusive
    // For example, endInclusive 0x100A gives 16 - 10 - 1 = 5 blanks for 0x100B..0x100F, and the
    // cell at 0x100F triggers the line-end flush. An end at 0x…F needs none.
    val missingEndBytesNumber = LINE_BYTES - reminder(endInclusive, LINE_BYTES) - 1
    val missingEndRange = (endInclusive + 1) until (endInclusive + 1 + missingEndBytesNumber)
    for (address in missingEndRange) {
      renderSingleByte(buffer, address, null, asciiBuffer)
    }
  }

  override fun renderEntry(buffer: Appendable, dataEntry: CidrMemoryData.DataEntry<Byte>) {
    val byte = dataEntry.value as Byte?
    renderSingleByte(buffer, dataEntry.address, byte, asciiBuffer)
  }

  /**
   * Appends the zero-padded hex representation of [b] (blanks if it is null) and collects
   * its printable character into [asciiBuffer], which is flushed at the end of each line
   */
  private fun renderSingleByte(buffer: Appendable, address: Address, b: Byte?, asciiBuffer: StringBuilder? = null) {
    // The blank cell is the two-space separator, the same width as a hex byte, so columns stay
    // aligned.
    val byteString = b?.toUnsignedHexString() ?: WORD_SEPARATOR
    assert(byteString.length == 2) { "'$byteString' must be a zero-padded unsigned byte" }

    // At each 256-byte boundary the previous line has already ended with a newline, so this one
    // leaves an empty line between paragraphs.
    if(address.isAlignedTo(PARAGRAPH_BYTES)) {
      buffer.append('\n')
    }
    // A separator precedes every fourth byte, which gives four groups of four cells per line.
    if (address.isAlignedTo(WORD_BYTES)) {
      buffer.append(WORD_SEPARATOR)
    }
    buffer.append(byteString)

    if (asciiBuffer != null) {
      // Byte is signed, so 0x80..0xFF are negative and show as the dot, as do null bytes and
      // control values below 0x20.
      asciiBuffer.append(if (b == null || b < 0x20) '·' else b.toInt().toChar())
    }
    // The last byte of a 16-byte line closes it: the ASCII column is appended and cleared, then a
    // newline follows.
    if ((address + 1).isAlignedTo(LINE_BYTES)) {
      if (asciiBuffer != null) {
        buffer.append("   │ ").append(asciiBuffer).append(" │")
        asciiBuffer.setLength(0)
      }
      buffer.append('\n')
    }
  }

  override fun getAddressForLineNumberInsideRegion(lineNumber: Int): Address? {
    if (lineNumber == 0) {
      // Line 0 is the region's header line, no address corresponds to it
      return null
    }
    val range = range
    val start = range.start
    val endInclusive = range.endInclusive

    // Round down to the beginning of the line (that is, 16 bytes)
    val alignedStart = start.minus(reminder(start, LINE_BYTES))
    val alignedEndInclusive = endInclusive
      .minus(reminder(endInclusive, LINE_BYTES))
      .plus(LINE_BYTES)
      .minus(1)

    val address = alignedStart + (lineNumber - 1) * LINE_BYTES
    return address.takeIf { it <= alignedEndInclusive }
  }

  override fun getLineNumberInsideRegion(address: Address): Int {
    // The offset is measured from the region's line-aligned start, and one is added
    // for the header line.
    return lineOf((address - range.start.roundDown(LINE_BYTES)).toInt()) + 1
  }

  /**
   * The line prefix is rebuilt with blank cells up to and including the address, and its length
   * minus one cell width is the column where that address's cell starts. For 0x1005 the prefix has
   * 16 characters, so the result is 14.
   */
  override fun getOffsetInsideLine(address: Address, lineNumber: Int): Int {
    val buffer = StringBuilder()
    val lineStartAddress = address.roundDown(LINE_BYTES)
    for (eachAddress in addressRangeInclusive(lineStartAddress, address)) {
      renderSingleByte(buffer, eachAddress, null)
    }
    // Trimming drops the paragraph newline at the start and the line-end newline at the close; any
    // other newline would mean the range crossed a line.
    return buffer.trim('\n').also {
      check(it.none { it == '\n' }) { "Unexpected line break inside a line: '$it'" }
    }.length.minus(WORD_SEPARATOR.length).coerceAtLeast(0)
  }

  companion object : CidrMemoryDoc.DocRegionFactory<Byte>
  {
    /**
     * 256 is a multiple of 16, so paragraph breaks always fall at the start of a line.
     */
    private const val WORD_BYTES = 4
    private const val LINE_BYTES = 16

    /** Number of bytes in a paragraph - a visual block of bytes, separated by a new line **/
    const val PARAGRAPH_BYTES = 256 /* bytes */
    const val WORD_SEPARATOR = "  "

    override fun createDocRegion(
      document: Document,
      textRange: TextRange,
      dataRegion: CidrMemoryData.DataRegion<Byte>,
      reallocatedSpace: AddressSpace<DocRegion<Byte>>
    ): DocRegion<Byte> {
      // Regions that failed to load get an error region instead of hex rendering.
      return if (dataRegion is CidrMemoryData.DataRegion.Completed.LoadError) {
        ErrorDocRegion(document, textRange, dataRegion)
      } else {
        CidrHexdumpRegion(document, textRange, dataRegion, reallocatedSpace)
      }
    }

    /**
     * The check uses the unsigned value, so addresses with the top bit set are tested for
     * alignment as plain unsigned numbers.
     */
    fun Address.isAlignedTo(n: Int): Boolean = unsignedLongValue % n == 0L

    /** Number of lines, matches the (zero-indexed) number of line containing [offset] byte */
    private fun lineOf(offset: Int) = offset / LINE_BYTES
  }
}
