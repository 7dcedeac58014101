/*
 * Renders a block of debugger memory as hexdump text and keeps that text annotated in the open
 * editors. The companion factory picks either an error region or a hexdump region for each loaded
 * data region. Rendering runs header, entries, then footer: header and footer pad the first and
 * last lines with blank cells, and each cell goes through renderSingleByte. That method also fills
 * a shared ASCII buffer that is flushed at every line end. Highlighting of changed bytes and
 * dimming of outdated content are layered on top, and the line and offset helpers map addresses
 * back to positions in the rendered text.
 */
package com.jetbrains.cidr.execution.debugger.memory.hexdump

import com.intellij.codeInsight.highlighting.HighlightManager
import com.intellij.codeInsight.highlighting.HighlightManagerImpl
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange
import com.intellij.xdebugger.impl.ui.XDebuggerUIConstants
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressSpace
import com.jetbrains.cidr.execution.debugger.memory.reminder
import com.jetbrains.cidr.execution.debugger.memory.rangeTo
import com.jetbrains.cidr.execution.debugger.memory.roundDown
import com.jetbrains.cidr.execution.debugger.memory.until
import com.jetbrains.cidr.execution.debugger.memory.BaseDocRegion
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataEntry
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataRegion
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc.DocRegionFactory
import com.jetbrains.cidr.execution.debugger.memory.DocRegion
import com.jetbrains.cidr.execution.debugger.memory.ErrorDocRegion
import com.jetbrains.cidr.execution.debugger.memory.hexdump.AbstractHexdumpDataProvider.ByteData

internal class CidrHexdumpRegion
(
  document: Document,
  textRange: TextRange,
  dataRegion: DataRegion<Byte>,
  reallocatedSpace: AddressSpace<DocRegion<Byte>>
) : BaseDocRegion<Byte>(document, textRange, dataRegion, reallocatedSpace) {
  // Builds regions for the memory document and holds the layout constants: spacing every 4 bytes,
  // 16 bytes per line, and an extra line break every 256 bytes.
  companion object : DocRegionFactory<Byte> {
    private const val WORD_BYTES = 4
    private const val LINE_BYTES = 16
    const val PARAGRAPH_BYTES = 256
    const val BYTE_SEPARATOR = " "
    const val WORD_SEPARATOR = BYTE_SEPARATOR + BYTE_SEPARATOR

    /**
     * Data that failed to load gets an ErrorDocRegion, so a hexdump region is only created for the
     * other kinds of data region.
     */
    override fun createDocRegion(document: Document, textRange: TextRange, dataRegion: DataRegion<Byte>,
                                 reallocatedSpace: AddressSpace<DocRegion<Byte>>): DocRegion<Byte> {
      return when (dataRegion) {
        is DataRegion.Completed.LoadError -> ErrorDocRegion(document, textRange, dataRegion)
        else -> CidrHexdumpRegion(document, textRange, dataRegion, reallocatedSpace)
      }
    }

    fun isAlignedTo(address: Address, n: Int): Boolean {
      return address.unsignedLongValue % n.toLong() == 0L
    }

    /**
     * The byte is widened as unsigned, then zero-padded, so -1 becomes "ff" and 10 becomes "0a";
     * every cell is exactly two characters wide.
     */
    fun toUnsignedHexString(b: Byte): String {
      return Integer.toUnsignedString(java.lang.Byte.toUnsignedInt(b), 16).padStart(2, '0')
    }

    private fun lineOf(offset: Int): Int {
      return offset / LINE_BYTES
    }
  }

  override fun doRenderSeamless(oldRegion: BaseDocRegion<*>) {
    super.doRenderSeamless(oldRegion)
    highlightChangedBytes(oldRegion)
  }

  // Entries are paired by position with the previous region's data, and zip stops at the shorter
  // list. A new entry is marked when its value is null or differs from the old one. No
  // highlighting happens if the old region was not a hexdump region holding ByteData.
  private fun highlightChangedBytes(oldRegion: DocRegion<*>) {
    val oldData = (oldRegion as? CidrHexdumpRegion)?.data as? ByteData ?: return

    val editors = EditorFactory.getInstance().editors(document).toList()
    if (editors.isEmpty()) return
    
    val changedEntries = oldData.entries.zip(data.entries).mapNotNull { (oldEntry, newEntry) ->
      assert(oldEntry.address == newEntry.address)
      newEntry.takeIf {
        val oldValue = oldEntry.value
        val newValue = newEntry.value
        newValue == null || oldValue != newValue
      }
    }
    val fgAttributes = XDebuggerUIConstants.CHANGED_VALUE_ATTRIBUTES.toTextAttributes()

    editors.forEach { editor ->
      val highlightManager = HighlightManager.getInstance(editor.project) as HighlightManagerImpl
      val flags = 4

      // Clears highlights carrying the same flags value before adding new ones, so markers from
      // the previous render do not pile up.
      highlightManager.hideHighlights(editor, flags)

      changedEntries.forEach { changedEntry ->
        val offsetInDocument = getOffsetInDocument(changedEntry.address)
        // The first one is the background highlight, and the second one is the change indicator.
        highlightManager.addRangeHighlight(editor, offsetInDocument, offsetInDocument + 2, EditorColors.WRITE_SEARCH_RESULT_ATTRIBUTES,
                                           true, null)
        highlightManager.addOccurrenceHighlight(editor, offsetInDocument, offsetInDocument + 2, fgAttributes, flags, null, null)
      }
    }
  }

  private val rangeMarkersToDispose: MutableList<RangeMarker> = ArrayList()

  // Paints the whole region with the comment colours of the global scheme at layer 1000, on top of
  // normal text. The highlighters are kept so dispose can remove them.
  override fun markOutdated() {
    val commentAttributes = EditorColorsManager.getInstance().globalScheme.getAttributes(DefaultLanguageHighlighterColors.LINE_COMMENT)
    val fgAttributes = EditorColorsManager.getInstance().globalScheme.getAttributes(HighlighterColors.NO_HIGHLIGHTING).clone().also {
      it.foregroundColor = commentAttributes.foregroundColor
      it.backgroundColor = commentAttributes.backgroundColor
    }
    EditorFactory.getInstance().editors(document).forEach { editor ->
      val highlightManager = HighlightManager.getInstance(editor.project) as HighlightManagerImpl
      highlightManager.hideHighlights(editor, 4)

      @Suppress("UsePropertyAccessSyntax")
      val highlighter = editor.markupModel.addRangeHighlighter(
        rangeMarker.startOffset, rangeMarker.endOffset, 1000,
        fgAttributes, HighlighterTargetArea.EXACT_RANGE
      )
      rangeMarkersToDispose.add(highlighter)
    }
  }

  override fun dispose() {
    super.dispose()
    rangeMarkersToDispose.forEach { it.dispose() }
  }

  // Carries the printable form of the bytes on the current line across header, entry and footer
  // calls; renderSingleByte empties it at each line end.
  private var myAsciiBuffer = StringBuilder()
  private fun getMyAsciiBuffer(): StringBuilder {
    if (myAsciiBuffer == null) myAsciiBuffer = StringBuilder()
    return myAsciiBuffer
  }

  // Emits blank cells for the addresses before the region's start that share its 16-byte line, so
  // the first real byte lands in its own column.
  override fun renderHeader(buffer: Appendable) {
    val start = data.range.start
    val missingStartBytesNumber = start.reminder(LINE_BYTES)
    val missingStartRange = (start - missingStartBytesNumber) until start
    for (address in missingStartRange) {
      renderSingleByte(buffer, address, null, getMyAsciiBuffer())
    }
  }

  // Emits blank cells after the last address up to the end of its line, so the final line also
  // gets its ASCII column and line break.
  override fun renderFooter(buffer: Appendable) {
    val endInclusive = data.range.endInclusive
    val missingEndBytesNumber = LINE_BYTES - endInclusive.reminder(LINE_BYTES) - 1
    val missingEndRange = (endInclusive + 1) until (endInclusive + 1 + missingEndBytesNumber)
    for (address in missingEndRange) {
      renderSingleByte(buffer, address, null, getMyAsciiBuffer())
    }
  }

  override fun renderEntry(buffer: Appendable, dataEntry: DataEntry<Byte>) {
    renderSingleByte(buffer, dataEntry.address, dataEntry.value, getMyAsciiBuffer())
  }

  // A cell at a 256-aligned address is preceded by a newline, which leaves an empty line after the
  // previous line's break. Each 4-aligned address adds a word gap, and every cell then adds a
  // space plus two characters. Address 0x100 with byte 0x41 therefore yields "\n   41", and its
  // next byte yields just " 41".
  private fun renderSingleByte(buffer: Appendable, address: Address, b: Byte?, asciiBuffer: StringBuilder? = null) {
    val byteString = if (b == null) "  " else toUnsignedHexString(b)
    assert(byteString.length == 2) { "'$byteString' must be a zero-padded unsigned byte" }

    if (isAlignedTo(address, PARAGRAPH_BYTES)) buffer.append('\n')
    if (isAlignedTo(address, WORD_BYTES)) buffer.append(WORD_SEPARATOR)
    buffer.append(BYTE_SEPARATOR)
    buffer.append(byteString)

    if (asciiBuffer != null) {
      // Only bytes 32 to 126 are shown as characters; negative bytes and control codes become a
      // middle dot.
      asciiBuffer.append(if (b != null && b >= 32 && b < 127) b.toInt().toChar() else '·')
    }

    // The byte just before a 16-aligned address ends the line. The ASCII column is appended only
    // when a buffer was passed, which getOffsetInsideLine relies on.
    if (isAlignedTo(address + 1, LINE_BYTES)) {
      if (asciiBuffer != null) {
        buffer.append("   │ ")
        buffer.append(asciiBuffer)
        buffer.append(" │")
        asciiBuffer.setLength(0)
      }
      buffer.append('\n')
    }
  }

  override fun getAddressForLineNumberInsideRegion(lineNumber: Int): Address? {
    if (lineNumber == 0) return null

    val (start, endInclusive) = range
    val alignedStart = start - start.reminder(LINE_BYTES)
    val alignedEndInclusive = (endInclusive - endInclusive.reminder(LINE_BYTES)) + LINE_BYTES - 1
    val address = alignedStart + (lineNumber - 1) * LINE_BYTES
    return if (address <= alignedEndInclusive) address else null
  }

  override fun getLineNumberInsideRegion(address: Address): Int = lineOf((address - range.start.roundDown(LINE_BYTES)).toInt()) + 1

  // Re-renders blank cells from the line start through the address without ASCII, and trims the
  // paragraph and line-end newlines. The length minus 2 is where the address's hex digits begin.
  // The first byte of a line gives "     " (5) minus 2, so 3; the second byte gives 8 minus 2, so
  // 6.
  override fun getOffsetInsideLine(address: Address, lineNumber: Int): Int {
    val buffer = StringBuilder()
    val lineStartAddress = address.roundDown(LINE_BYTES)
    for (eachAddress in lineStartAddress..address) {
      renderSingleByte(buffer, eachAddress, null)
    }
    var s = buffer.trim('\n')
    if (s.contains('\n')) throw IllegalStateException("Unexpected line break inside a line: '$s'")
    return (s.length - 2).coerceAtLeast(0)
  }
}

/**
 * Applies the same printable range as the ASCII column, returning a middle dot for null or
 * unprintable bytes.
 */
internal fun Byte?.toAscii() = if (this != null && this in 32..126) this.toInt().toChar().toString() else "\u00b7"
