/*
 * Shows debugger memory as a virtual document whose text is built from regions of memory data, and
 * maps addresses to document positions and back. All reads and edits go through docAccess; each
 * edit places doc regions in an address space, and a new region replaces the overlapping old ones
 * so the text stays continuous. When the data for an address is still loading, a region is placed
 * at once and a coroutine on the EDT waits for the load, then applies a completed or cancelled
 * edit. Disposal of the parent cancels pending loads, closes the editor and deletes the virtual
 * file.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.util.DocumentUtil
import com.intellij.xdebugger.XSourcePosition
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.jetbrains.annotations.TestOnly

class CidrMemoryDoc<T>(
  val project: Project,
  parentDisposable: Disposable,
  val dataProvider: CidrMemoryData.DataProvider<T>,
  private val docRegionFactory: DocRegionFactory<T>,
  fileType: FileType,
  val name: String,
) : MemoryLineInfoProvider {
  val virtualFile: MemoryViewFile =
    MemoryViewVirtualFileSystem.getInstance().createMemoryViewFile(this, name, fileType)

  /**
   * The SupervisorJob keeps one failed load from cancelling the other loads, and running on the
   * EDT keeps completion edits on the UI thread.
   */
  private val coroutineScope: CoroutineScope =
    CoroutineScope(Dispatchers.EDT + SupervisorJob() + CoroutineName("CidrMemoryDoc"))

  internal val docAccess = CidrMemoryDocAccess(dataProvider, virtualFile)

  interface DocRegionFactory<T> {
    fun createDocRegion(
      document: Document,
      textRange: TextRange,
      dataRegion: CidrMemoryData.DataRegion<T>,
      reallocatedSpace: AddressSpace<DocRegion<T>>,
    ): DocRegion<T>
  }

  init {
    // The scope is cancelled first so that no pending load can edit the document after the file is
    // closed and deleted.
    Disposer.register(parentDisposable) {
      coroutineScope.cancel()
      AppUIExecutor.onWriteThread().execute {
        FileEditorManager.getInstance(project).closeFile(virtualFile)
        runWriteAction {
          // The file is made writable before it is deleted.
          virtualFile.isWritable = true
          virtualFile.delete(this)
        }
      }
    }
  }

  fun markOutdated(range: AddressRange = AddressRange.WHOLE) {
    docAccess.edit(markOutdatedEdit(range))
  }

  fun cleanupErrors(range: AddressRange = AddressRange.WHOLE) {
    docAccess.edit(cleanupErrorsEdit(range, this))
  }

  fun refresh(range: AddressRange = AddressRange.WHOLE) {
    docAccess.edit(refreshEdit(range, this))
  }

  /**
   * A read is tried first, and the edit, which may fetch data, is entered only when no region
   * covers the address.
   */
  private fun <R> getOrRequestRegionInfo(address: Address, getRegionInfoInReadAction: (DocRegion<T>) -> R): R =
    tryReadRegionInfo(address, getRegionInfoInReadAction) ?: requestRegionInfo(address, getRegionInfoInReadAction)

  private fun <R> tryReadRegionInfo(address: Address, getRegionInfoInReadAction: (DocRegion<T>) -> R): R? =
    docAccess.read {
      @Suppress("UNCHECKED_CAST")
      (addressSpace.getRegion(address) as DocRegion<T>?)?.let(getRegionInfoInReadAction)
    }

  /**
   * The lookup is repeated inside the edit because another edit may have allocated a region after
   * the failed read.
   */
  private fun <R> requestRegionInfo(address: Address, getRegionInfoInReadAction: (DocRegion<T>) -> R): R =
    docAccess.edit {
      @Suppress("UNCHECKED_CAST")
      val region = (addressSpace.getRegion(address) ?: requestRegion(this, address)) as DocRegion<T>
      getRegionInfoInReadAction(region)
    }

  fun requestRegion(
    scope: CidrMemoryDocAccess.DocAccessScope<T>,
    address: Address,
    oldDocRegion: DocRegion<T>? = null,
  ): DocRegion<T> {
    // The data region can be a Loading one, which means the bytes are still being fetched in
    // coroutineScope.
    val dataRegion = scope.data.getOrFetchRangeForAddress(coroutineScope, address)
    val docRegion = when {
      // A reload that is still loading keeps the old region's text in place. Any other case
      // allocates a new region over the data range.
      dataRegion !is CidrMemoryData.DataRegion.Loading ||
      oldDocRegion == null -> createAndAllocateDocRegion(scope, dataRegion)

      else -> oldDocRegion
    }

    requireInRange(address, docRegion.range)
    if (dataRegion is CidrMemoryData.DataRegion.Loading) {
      // Completion is handled after the current edit returns. unallocateOnCancellation is true
      // only when this call created the region, so a cancelled reload keeps the old region.
      ApplicationManager.getApplication().invokeLater {
        handleDataLoadCompletion(dataRegion, docRegion, unallocateOnCancellation = oldDocRegion == null)
      }
    }
    return docRegion
  }

  private fun handleDataLoadCompletion(
    loading: CidrMemoryData.DataRegion.Loading<T>,
    docRegion: DocRegion<T>,
    unallocateOnCancellation: Boolean,
  ) {
    coroutineScope.launch {
      val completed = try {
        loading.awaitCompleted()
      } catch (e: CancellationException) {
        docAccess.edit(cancelledDataLoadEdit(docRegion, unallocateOnCancellation, this@CidrMemoryDoc))
        throw e
      }
      docAccess.edit(completedDataLoadEdit(docRegion, this@CidrMemoryDoc, completed))
    }
  }

  fun createAndAllocateDocRegion(
    scope: CidrMemoryDocAccess.DocAccessScope<T>,
    dataRegion: CidrMemoryData.DataRegion<T>,
  ): DocRegion<T> {
    // The Ref carries the allocated region out of the bulk-update lambda.
    var ref = Ref<DocRegion<T>>()
    DocumentUtil.executeInBulk(scope.document) {
      // Freeing the data range returns a space that holds the old regions it overlapped.
      val unallocatedSpace = scope.addressSpace.unallocate(dataRegion.range)
      // The new region takes over the text of the displaced regions. If there were none, it starts
      // as an empty range in the gap between its neighbours.
      val textRange = textRangeOf(scope, unallocatedSpace)
      val newDocRegion = docRegionFactory.createDocRegion(
        scope.document, textRange, dataRegion, unallocatedSpace
      )
      // The old regions can then be removed from the document.
      // This keeps the entire range continuous, as the gaps they have left are now filled.
      unallocatedSpace.filterRegions().forEach { oldDocRegion -> oldDocRegion.deleteFromDocument() }
      @Suppress("UNCHECKED_CAST")
      ref.set(scope.addressSpace.allocate(newDocRegion as AddressSpace.Region))
    }
    return ref.get()
  }

  fun unallocateAndDeleteDocRegion(
    scope: CidrMemoryDocAccess.DocAccessScope<T>,
    docRegion: DocRegion<T>,
  ) {
    @Suppress("UNCHECKED_CAST")
      (scope.addressSpace as MutableAddressSpace<DocRegion<T>>).unallocate(docRegion as AddressSpace.Region)
    docRegion.deleteFromDocument()
  }

  // Text covered by the regions of the space, or the gap between its neighbours when it has none.
  private fun textRangeOf(scope: CidrMemoryDocAccess.DocAccessScope<T>, space: AddressSpace<DocRegion<T>>): TextRange {
    val regions = space.filterRegions()
    return when {
      regions.isNotEmpty() -> textRangeSpan(regions.first(), regions.last())

      else -> {
        val (prev, next) = scope.addressSpace.getNeighbors(space.range)
        textRangeBetween(prev, next)
      }
    }
  }

  private fun textRangeSpan(first: DocRegion<T>, last: DocRegion<T>): TextRange =
    TextRange(first.textRange.startOffset, last.textRange.endOffset)

  /**
   * Example: if prev ends at 120 and next starts at 120, the result is the empty range 120..120.
   * If only one neighbour exists, both ends use its offset. If there are none, the range is 0..0.
   */
  private fun textRangeBetween(first: DocRegion<T>?, last: DocRegion<T>?): TextRange {
    val firstEndOffset = first?.textRange?.endOffset
    val lastStartOffset = last?.textRange?.startOffset
    return TextRange(firstEndOffset ?: lastStartOffset ?: 0, lastStartOffset ?: firstEndOffset ?: 0)
  }

  /**
   * The line and offset are resolved on each call, so asking for either may fetch data for the
   * address.
   */
  fun getAddressPosition(address: Address): XSourcePosition =
    @Suppress("UNCHECKED_CAST")
    object : OpenFileDescriptor(project, virtualFile), XSourcePosition {
      override fun getLine(): Int =
        getOrRequestRegionInfo(address, lineInfo(address)) as Int
      
      override fun getColumn(): Int = 0

      override fun getOffset(): Int =
        getOrRequestRegionInfo(address, offsetInfo(address)) as Int

      override fun createNavigatable(project: Project) = this
    } as XSourcePosition

  /**
   * The loop requests one region at a time from range.start until it passes the end, reaches an
   * error region, or the address stops moving. The delay suspends for 10 ms between steps.
   * Example: range 0x1000..0x1FFF with a first region of size 0x400 moves on to 0x1400.
   */
  suspend fun getRangePositionsAndFetchInside(range: AddressRange): Pair<XSourcePosition, XSourcePosition> {
    var addressInside = range.start
    var prevAddressInside = addressInside
    var addressChanged = true
    while (addressInside <= range.endInclusive && addressChanged) {
      val region = getOrRequestRegionInfo(addressInside) { region: DocRegion<T> ->
        addressInside = region.range.start + Address.getCoercing(region.range.size)
        region
      }
      if (region is ErrorDocRegion) {
        break
      }
      addressChanged = addressInside != prevAddressInside
      prevAddressInside = addressInside
      delay(10)
    }
    return getAddressPosition(range.start) to getAddressPosition(range.endInclusive)
  }

  fun getAddress(sourcePosition: XSourcePosition): Address? =
    sourcePosition.file.takeIf { it == virtualFile }?.let { getAddressForLine(sourcePosition.line) }

  override fun getAddressForLine(line: Int): Address? = docAccess.read {
    val regions = addressSpace.filterRegions<DocRegion<T>>()
    val i = regions.binarySearch { region ->
      val lineRange = region.lineRangeInDocument
      when {
        lineRange.last < line -> -1
        line < lineRange.first -> 1
        else -> 0
      }
    }.takeUnless { it < 0 } ?: return@read null
    // Prefer the highest element that is still valid in case they overlap.
    val foundIndex = i + if (i < regions.size - 1 && regions[i + 1].lineRangeInDocument.first <= line) 1 else 0
    regions[foundIndex].getAddressForLineNumberInDocument(line)
  }

  @TestOnly
  fun waitForLoad(timeoutMs: Long) {
    // Each pass waits for the first region that is still loading. yield lets the completion edit
    // run before the next check, and withTimeout throws if a load takes longer than timeoutMs.
    while (true) {
      val docRegion = docAccess.read {
        addressSpace.filterRegions<DocRegion<T>>().firstOrNull { it.dataRegion is CidrMemoryData.DataRegion.Loading }
      } ?: return
      runBlocking(coroutineScope.coroutineContext) {
        withTimeout(timeoutMs) {
          docRegion.dataRegion.awaitCompleted()
        }
        yield()
      }
    }
  }
}
