package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.memory.AbstractDocRegion.Companion.withMarkerGreedy
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataRegion
import kotlinx.coroutines.CompletableDeferred

/**
 * The one line a memory view shows for addresses whose data is still being loaded. It stays until the loaded
 * (or failed) data replaces it.
 */
internal class LoadingDocRegion<T>(
  document: Document,
  textRange: TextRange,
  dataRegion: DataRegion.Loading<T>,
) : AbstractDocRegion<T>(document, textRange, dataRegion) {
  private val unallocated = CompletableDeferred<Unit>()

  init {
    rangeMarker.withMarkerGreedy(true) {
      document.replaceString(rangeMarker.startOffset, rangeMarker.endOffset,
                            CidrDebuggerBundle.message("debug.memory.view.loading", range.toString()) + "\n")
    }
  }

  /** Waits until the region is taken out of the document. */
  suspend fun awaitUnallocation() {
    unallocated.await()
  }

  override fun dispose() {
    super.dispose()
    unallocated.complete(Unit)
  }

  override fun getOffsetInDocument(address: Address): Int {
    check(rangeMarker.isValid) { "Region is disposed or otherwise removed from the Document" }
    return rangeMarker.startOffset
  }

  override fun getLineNumberInDocument(address: Address): Int = document.getLineNumber(getOffsetInDocument(address))

  /** Only the loading line maps back to an address, the region start. */
  override fun getAddressForLineNumberInDocument(line: Int): Address? =
    if (line == getLineNumberInDocument(range.start)) range.start else null
}
