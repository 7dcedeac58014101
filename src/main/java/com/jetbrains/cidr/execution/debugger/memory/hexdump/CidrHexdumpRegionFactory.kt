package com.jetbrains.cidr.execution.debugger.memory.hexdump

import com.intellij.codeInsight.highlighting.HighlightManager
import com.intellij.codeInsight.highlighting.HighlightManagerImpl
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.util.TextRange
import com.jetbrains.cidr.execution.debugger.memory.AddressSpace
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataRegion
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc.DocRegionFactory
import com.jetbrains.cidr.execution.debugger.memory.DocRegion

/**
 * Makes the hex dump regions of one document. A highlighting session is one stop of the program: the regions
 * rendered again at a stop mark the bytes changed since the last one.
 */
class CidrHexdumpRegionFactory : DocRegionFactory<Byte> {
  @Volatile
  private var document: Document? = null

  override fun createDocRegion(
    document: Document,
    textRange: TextRange,
    dataRegion: DataRegion<Byte>,
    reallocatedSpace: AddressSpace<DocRegion<Byte>>,
  ): DocRegion<Byte> {
    this.document = document
    return CidrHexdumpRegion.createDocRegion(document, textRange, dataRegion, reallocatedSpace)
  }

  /**
   * The program stopped again: the bytes marked as changed at the previous stop are unmarked.
   */
  fun startHighlightingSession() {
    val document = document ?: return
    for (editor in EditorFactory.getInstance().editors(document)) {
      (HighlightManager.getInstance(editor.project) as HighlightManagerImpl).hideHighlights(editor, HighlightManager.HIDE_BY_TEXT_CHANGE)
    }
  }
}
