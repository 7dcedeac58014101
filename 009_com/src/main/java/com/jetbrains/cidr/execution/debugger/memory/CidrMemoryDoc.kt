/*
 * Shows debugger memory as text in the document of a LightVirtualFile and maps address ranges to
 * text regions in it. Memory data comes from CidrMemoryData over the data provider. Each loading
 * or loaded range becomes a DocRegion built by the factory and recorded in a mutable address
 * space, which keeps address lookups in step with the document text. Edits go through myDocAccess
 * and run on the UI thread inside an undo-transparent write action, while reads run in a read
 * action. Asynchronous load completions run as coroutines in the same scope, and disposing the
 * parent cancels that scope.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.constraints.ConstrainedExecution
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.application.impl.inUndoTransparentAction
import com.intellij.openapi.application.impl.inWriteAction
import com.intellij.openapi.application.impl.withConstraint
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.testFramework.LightVirtualFile
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

class CidrMemoryDoc<T>(
  private val project: Project,
  parentDisposable: Disposable,
  private val dataProvider: CidrMemoryData.DataProvider<T>,
  private val docRegionFactory: DocRegionFactory<T>,
  fileType: FileType,
  private val name: String
) : MemoryLineInfoProvider {
  
  /**
   * Only invalidates the cached data in the range. Existing document regions stay in place until
   * they are requested again.
   */
  fun markOutdated(range: AddressRange = AddressRange.WHOLE) {
    myDocAccess.edit { it.data.invalidateRange(range) }
  }
  
  /**
   * Removes every region in the range whose data ended in LoadError, from both the address space
   * and the document, so that a later request for those addresses fetches them again.
   */
  fun cleanupErrors(range: AddressRange = AddressRange.WHOLE) {
    myDocAccess.edit { docScope ->
      docScope.addressSpace.get(range).filterRegions().forEach { docRegion ->
        if (docRegion.dataRegion is CidrMemoryData.DataRegion.Completed.LoadError) {
          unallocateAndDeleteDocRegion(docScope, docRegion)
        }
      }
    }
  }
  
  /**
   * Invalidates the data and then re-requests each region at its start address. The old region is
   * passed along, so it stays in the document while the new data is still loading.
   */
  fun refresh(range: AddressRange = AddressRange.WHOLE) {
    myDocAccess.edit { docScope ->
      docScope.data.invalidateRange(range)
      docScope.addressSpace.get(range).filterRegions().forEach { docRegion ->
        requestRegion(docScope, docRegion.range.start, docRegion)
      }
    }
  }
  
  /**
   * virtualFile and uiExecutor are declared before myDocAccess because its initializer reads both,
   * and Kotlin initializes properties in declaration order.
   */
  val virtualFile: LightVirtualFile = MemoryViewFile(this, name, fileType)
  val uiExecutor: AppUIExecutor = AppUIExecutor.onUiThread(ModalityState.any()).expireWith(project)
  
  fun <R> getOrRequestRegionInfo(
    address: Address,
    getRegionInfoInReadAction: (DocRegion<T>) -> R
  ): R {
    // A cheap read-action lookup runs first, and the edit path runs only on a miss. A null
    // returned by the lambda also counts as a miss and falls through to the edit.
    return tryReadRegionInfo(address, getRegionInfoInReadAction)
           ?: requestRegionInfo(address, getRegionInfoInReadAction)
  }
  
  private fun <R> tryReadRegionInfo(
    address: Address,
    getRegionInfoInReadAction: (DocRegion<T>) -> R
  ): R? {
    return myDocAccess.read { docScope ->
      docScope.addressSpace.getRegion(address)?.let(getRegionInfoInReadAction)
    }
  }
  
  private fun <R> requestRegionInfo(
    address: Address,
    getRegionInfoInReadAction: (DocRegion<T>) -> R
  ): R {
    // The lookup is repeated inside the edit because a region may have been allocated between the
    // failed read and this edit.
    return myDocAccess.edit { docScope ->
      val docRegion = docScope.addressSpace.getRegion(address)
                      ?: requestRegion(docScope, address)
      getRegionInfoInReadAction(docRegion)
    }
  }
  
  private fun requestRegion(
    docScope: DocScope<T>,
    address: Address,
    oldDocRegion: DocRegion<T>? = null
  ): DocRegion<T> {
    // The returned data region is either Loading or already completed, and its range contains the
    // address.
    val dataRegion = docScope.data.getOrFetchRangeForAddress(docScope, address)
    // While data is still loading, a caller-supplied old region is kept as-is. In every other case
    // a new region is built, either a placeholder for Loading or the final content.
    val newDocRegion = oldDocRegion.takeIf {
      dataRegion is CidrMemoryData.DataRegion.Loading
    } ?: run {
      createAndAllocateDocRegion(docScope, dataRegion)
    }
    AddressUtil.requireInRange(address, newDocRegion.range)
    
    // Completion is handled on a later EDT event. Only a newly created placeholder is removed if
    // the load is cancelled, while a kept old region survives.
    if (dataRegion is CidrMemoryData.DataRegion.Loading) {
      ApplicationManager.getApplication().invokeLater {
        handleDataLoadCompletion(dataRegion, newDocRegion, oldDocRegion == null)
      }
    }
    
    return newDocRegion
  }
  
  private fun handleDataLoadCompletion(
    dataRegion: CidrMemoryData.DataRegion.Loading<T>,
    docRegion: DocRegion<T>,
    unallocateOnCancellation: Boolean
  ) {
    // Runs as a coroutine in the document scope, so the suspension at awaitCompleted lets other
    // edits run in the meantime.
    myDocAccess.editAsync { docScope ->
      // the region may have been replaced or removed in the meantime
      if (!docScope.addressSpace.contains(docRegion))
        return@editAsync
      
      try {
        val completedDataRegion = dataRegion.awaitCompleted()
        // Re-checked because a refresh, cleanup or overlapping allocation may have replaced this
        // region while the load was awaited.
        if (!docScope.addressSpace.contains(docRegion))
          return@editAsync
        createAndAllocateDocRegion(docScope, completedDataRegion)
      }
      catch (e: CancellationException) {
        if (unallocateOnCancellation)
          unallocateAndDeleteDocRegion(docScope, docRegion)
      }
    }
  }
  
  private fun createAndAllocateDocRegion(
    docScope: DocScope<T>,
    dataRegion: CidrMemoryData.DataRegion<T>,
  ): DocRegion<T> {
    // The text range is taken from the unallocated regions before deleteFromDocument runs on them.
    // The return inside the inline helper exits this method after bulk mode is switched off again.
    docScope.document.withinBulkUpdate {
      val reallocatedSpace = docScope.addressSpace.unallocate(dataRegion.range)
      val textRange = textRangeOf(docScope, reallocatedSpace)
      val newDocRegion = docRegionFactory.createDocRegion(
        docScope.document, textRange, dataRegion, reallocatedSpace
      )
      // These regions were already unallocated; this step only removes their text.
      reallocatedSpace.filterRegions().forEach(DocRegion<T>::deleteFromDocument)
      return docScope.addressSpace.allocate(newDocRegion)
    }
  }
  
  private fun unallocateAndDeleteDocRegion(docScope: DocScope<T>, docRegion: DocRegion<T>) {
    docScope.addressSpace.unallocate(docRegion)
    docRegion.deleteFromDocument()
  }
  
  /**
   * If the freed space held regions, the range spans them from the first start to the last end.
   * Otherwise it is the empty gap between the neighbouring regions.
   */
  private fun textRangeOf(docScope: DocScope<T>, space: AddressSpace<DocRegion<T>>): TextRange {
    return space.filterRegions().let {
      if (it.isNotEmpty()) {
        textRangeSpan(it.first(), it.last())
      } else {
        docScope.addressSpace.getNeighbors(space.range).run { textRangeBetween(first, second) }
      }
    }
  }
  
  private fun textRangeSpan(
    first: DocRegion<T>,
    last: DocRegion<T>
  ): TextRange =
    TextRange(first.textRange.startOffset, last.textRange.endOffset)
  
  /**
   * Example: a previous neighbour ending at 40 and a next one starting at 40 give (40,40). Only a
   * previous neighbour ending at 12 gives (12,12), and with no neighbours the range is (0,0).
   */
  private fun textRangeBetween(
    first: DocRegion<T>?,
    last: DocRegion<T>?
  ): TextRange =
    first?.textRange?.endOffset.let { firstEndOffset ->
      last?.textRange?.startOffset.let { lastStartOffset ->
        TextRange(
          firstEndOffset ?: lastStartOffset ?: 0,
          lastStartOffset ?: firstEndOffset ?: 0
        )
      }
    }
  
  /**
   * The position is lazy: offset and line are resolved on every call, and this may start a fetch
   * for the address.
   */
  fun getAddressPosition(address: Address): XSourcePosition = object : XSourcePosition {
    override fun getFile(): VirtualFile = virtualFile
    
    override fun getOffset(): Int = getOrRequestRegionInfo(address) { docRegion -> docRegion.textRange.startOffset }
    
    // The line is derived from the offset, so it can change after regions are reallocated.
    override fun getLine(): Int = myDocAccess.read { docScope -> docScope.document.getLineNumber(offset) }
    
    override fun createNavigatable(project: Project): Navigatable = OpenFileDescriptor(project, virtualFile, offset)
  }
  
  /**
   * Fetches regions inside the specified range, one after another, until the end of the range is reached,
   * an error region is met or no progress is made, and returns positions of the start and end addresses of the range.
   */
  suspend fun getRangePositionsAndFetchInside(range: AddressRange): Pair<XSourcePosition, XSourcePosition> {
    // Example: for range 0..99 with regions 0..15 and 16..63, position moves to 16, then 64, and
    // so on. The loop stops past 99, when it meets an error region, or when an iteration leaves
    // position where it was.
    var position = range.start
    var lastPosition = position
    var progress = true
    while (position <= range.endInclusive && progress) {
      val docRegion = getOrRequestRegionInfo(position) { docRegion ->
        position = docRegion.range.endInclusive + 1
        docRegion
      }
      if (docRegion is ErrorDocRegion)
        break
      progress = position != lastPosition
      lastPosition = position
      delay(10) // give background fetching time to progress
    }
    // Both positions are resolved lazily when they are used.
    return getAddressPosition(range.start) to getAddressPosition(range.endInclusive)
  }
  
  fun getAddress(sourcePosition: XSourcePosition): Address? {
    return if (sourcePosition.file == virtualFile)
      getAddressForLine(sourcePosition.line)
    else null
  }
  
  /**
   * Returns null for lines outside the document or lines whose start offset lies in no region.
   * Otherwise the containing region converts the offset to an address.
   */
  override fun getAddressForLine(line: Int): Address? =
    myDocAccess.read { docScope ->
      if (line !in 0 until docScope.document.lineCount)
        return@read null
      val lineStartOffset = docScope.document.getLineStartOffset(line)
      docScope.addressSpace.filterRegions()
        .firstOrNull { docRegion -> docRegion.textRange.contains(lineStartOffset) }
        ?.addressForOffset(lineStartOffset)
    }
  
  fun getProject(): Project = project
  fun getDataProvider(): CidrMemoryData.DataProvider<T> = dataProvider
  fun getName(): String = name
  
  /**
   * Being a CoroutineScope lets editAsync launch in it and lets disposal cancel every pending job
   * in one call.
   */
  data class DocScope<T>(
    val data: CidrMemoryData<T>,
    val document: DocumentEx,
    val addressSpace: MutableAddressSpace<DocRegion<T>>,
    override val coroutineContext: CoroutineContext,
  ) : CoroutineScope
  
  interface DocRegionFactory<T> {
    fun createDocRegion(
      document: Document,
      textRange: TextRange,
      dataRegion: CidrMemoryData.DataRegion<T>,
      reallocatedSpace: AddressSpace<DocRegion<T>>
    ): DocRegion<T>
  }
  
  private interface Access<S> {
    /**
     * With lazy set to true, the returned Job does not run until it is started.
     */
    fun editAsync(lazy: Boolean = false, block: suspend (S) -> Unit): Job
    fun <R> edit(block: (S) -> R): R
    fun <R> read(block: (S) -> R): R
  }
  
  private interface DocAccess<T> : Access<DocScope<T>> {
    operator fun contains(otherDocument: Document): Boolean
  }
  
  private val myDocAccess: DocAccess<T> = run {
    open class CoroutineContextAccess<S : CoroutineScope>(private val myScope: S) : Access<S> {
      
      override fun editAsync(lazy: Boolean, block: suspend (S) -> Unit): Job =
        myScope.launch(start = if (lazy) CoroutineStart.LAZY else CoroutineStart.DEFAULT) { block(myScope) }
      
      /**
       * Blocks the caller until the block has run on the document context, which is the UI thread
       * under write access.
       */
      override fun <R> edit(block: (S) -> R): R = runBlocking(myScope.coroutineContext) { block(myScope) }
      
      /**
       * Runs on the caller's thread, not on the document context.
       */
      override fun <R> read(block: (S) -> R): R =
        ApplicationManager.getApplication().runReadAction(Computable { block(myScope) })
    }
    
    // The virtual file is created just above, so a missing document is logged as an assertion
    // failure before the cast.
    val document = ReadAction.compute<DocumentEx, Throwable> {
      FileDocumentManager.getInstance().getDocument(virtualFile)
        .also { CidrDebuggerLog.LOG.assertTrue(it != null, "null Document returned for newly created LightVirtualFile") } as DocumentEx
    }
    
    // Editing contexts run on the UI thread in any modality, expire with the project, and wrap
    // each step in an undo-transparent write action.
    val docContext = uiExecutor
      .inWriteAction()
      .inUndoTransparentAction()
      .withConstraint(object : ConstrainedExecution.ContextConstraint {
        // If write access is not available, the runnable is rescheduled with invokeLater until it
        // is.
        override fun isCorrectContext(): Boolean =
          ApplicationManager.getApplication().isWriteAccessAllowed
        
        override fun schedule(runnable: Runnable) {
          ApplicationManager.getApplication().invokeLater(runnable, ModalityState.any())
        }
        
        override fun toString() = "write access to $document"
      })
      .coroutineDispatchingContext()
    
    val docScope = DocScope(
      CidrMemoryData(dataProvider),
      document,
      MutableAddressSpace<DocRegion<T>>(),
      docContext + SupervisorJob()
    )
    
    object : CoroutineContextAccess<DocScope<T>>(docScope), DocAccess<T> {
      override fun contains(otherDocument: Document) =
        otherDocument == document
    }
  }
  
  init {
    // On disposal of parentDisposable the scope is cancelled, which stops pending load-completion
    // coroutines.
    object : Disposable {
      override fun dispose() {
        myDocAccess.read { docScope -> docScope.cancel() }
      }
    }.also { Disposer.register(parentDisposable, it) }
  }
  
  companion object {
    /**
     * Being inline allows a non-local return from the block. The finally clause switches bulk mode
     * off even when the block throws.
     */
    private inline fun <R> DocumentEx.withinBulkUpdate(block: () -> R): R {
      setInBulkUpdate(true)
      try {
        return block()
      } finally {
        setInBulkUpdate(false)
      }
    }
  }
}
