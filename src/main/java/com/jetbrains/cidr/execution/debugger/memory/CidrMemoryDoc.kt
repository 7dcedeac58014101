/*
 * Keeps a memory-view virtual document in step with memory fetched from a DataProvider by mapping
 * address ranges to text regions held in an address space. Every read and edit goes through
 * docAccess, whose scope exposes the document, the address space and the data cache. Requesting an
 * address fetches data and allocates a region for it. A pending fetch gets a placeholder region,
 * which is replaced by an error region or a factory-built region when the fetch completes, and
 * listeners are notified of each allocation. Refresh requests are debounced on an EDT coroutine
 * scope tied to the doc's disposable, and line lookups cache the last region found to speed up
 * sequential scans.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.pom.Navigatable
import com.intellij.util.EventDispatcher
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.XSourcePositionEx
import com.jetbrains.cidr.execution.CidrDebuggerPluginService
import com.jetbrains.cidr.execution.debugger.memory.Address.Companion.coercing
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataLoadException
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataProvider
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataRegion
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataRegion.Loading
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDocAccess.DocAccessScope
import java.util.EventListener
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.Nls.Capitalization.Title
import org.jetbrains.annotations.TestOnly

/**
 * This class manages the content of the single Memory View document.
 */
class CidrMemoryDoc<T>(
  val project: Project,
  parentDisposable: Disposable,
  val dataProvider: DataProvider<T>,
  private val docRegionFactory: DocRegionFactory<T>,
  fileType: FileType,
  val name: String,
  @Nls(capitalization = Title)
  val editorTabDescription: String,
  val options: CidrMemoryDocOptions = CidrMemoryDocOptions.DEFAULT
) : MemoryLineInfoProvider {
  /**
   * The file is created with this doc as its owner before docAccess is built, because docAccess is
   * constructed from it.
   */
  val virtualFile: MemoryViewFile = MemoryViewVirtualFileSystem.instance.createMemoryViewFile(this, name, fileType)

  /**
   * Registered under parentDisposable, so it runs when the parent is disposed. On the write thread
   * it clears user data, closes any editors, then, inside a write action, makes the file writable,
   * deletes it and marks it invalid.
   */
  val disposable: Disposable = Disposable {
    AppUIExecutor.onWriteThread().execute {
      virtualFile.clearUserData()
      FileEditorManager.getInstance(project).closeFile(virtualFile)
      runWriteAction {
        virtualFile.setWritable(true)
        virtualFile.delete(this@CidrMemoryDoc)
        virtualFile.isValid = false
      }
    }
  }.also { Disposer.register(parentDisposable, it) }
  /**
   * Every coroutine launched here runs on the EDT and is cancelled once disposable is disposed;
   * this covers refresh, load completion and storeData.
   */
  private val coroutineScope = project.service<CidrDebuggerPluginService>().createDebugProcessScope(disposable, "CidrMemoryDoc") + Dispatchers.EDT
  val docAccess: CidrMemoryDocAccess<T> = CidrMemoryDocAccess(dataProvider, virtualFile)
  /**
   * The cast is needed because the class literal of a generic interface is raw.
   */
  @Suppress("UNCHECKED_CAST")
  private val eventDispatcher: EventDispatcher<DocRegionListener<T>> =
    EventDispatcher.create(DocRegionListener::class.java as Class<DocRegionListener<T>>)
  /**
   * Stores the range rather than the region, so the fast path looks the region up again and picks
   * up a replacement allocated at the same start.
   */
  private val lastUsedRangeForLine = AtomicReference<AddressRange?>()

  /**
   * Collected only by the debounced collector launched in the second init block.
   */
  private val myRefreshRequests = MutableSharedFlow<Unit>()

  /**
   * Init blocks and property initializers run in declaration order, so configure sees every field
   * above, but the refresh collector is not yet running.
   */
  init {
    options.configure(this)
  }

  fun addDocRegionListener(listener: DocRegionListener<T>) {
    eventDispatcher.addListener(listener)
  }

  /**
   * Marks the doc regions in the given memory range as outdated.
   */
  fun markOutdated(range: AddressRange = AddressRange.WHOLE) {
    // Only flags the regions; no data is fetched again until refresh.
    docAccess.edit { scope ->
      scope.addressSpace.get(range).filterRegions().forEach { docRegion ->
        docRegion.markOutdated()
      }
    }
  }

  /**
   * Finds and deletes the ranges that correspond to error data.
   */
  fun cleanupErrors(range: AddressRange = AddressRange.WHOLE) {
    docAccess.edit { scope ->
      scope.addressSpace.get(range).filterRegions().forEach { docRegion ->
        if (docRegion.dataRegion is DataRegion.Completed.LoadError) {
          // The freed gap has no region, so the next request for an address in it fetches data
          // again.
          unallocateAndDeleteDocRegion(scope, docRegion)
        }
      }
    }
  }

  fun scheduleRefresh() {
    // Returns at once; the actual refresh happens later in the debounced collector.
    coroutineScope.launch {
      myRefreshRequests.emit(Unit)
    }
  }

  init {
    // A burst of requests, for example three within 200 ms, yields a single refresh 500 ms after
    // the last one.
    myRefreshRequests.debounce(500.milliseconds).onEach {
      refresh()
    }.launchIn(coroutineScope)
  }

  suspend fun refresh(range: AddressRange = AddressRange.WHOLE) {
    // The cache is invalidated first so the fetch goes to the provider. Each existing region is
    // passed as oldDocRegion, so its old text stays visible while the new data loads, instead of
    // being swapped for a placeholder.
    docAccess.editSuspend { scope ->
      scope.data.invalidateRange(range)
      scope.addressSpace.get(range).filterRegions().forEach {
        requestRegion(scope, it.range.start, it)
      }
    }
  }

  private fun <R> readOrRequestRegionInfo(address: Address, computeInReadAction: (DocRegion<T>) -> R): RegionInfo<T, R> {
    // Tries under a read lock first and takes an edit only when no region covers the address.
    return tryReadRegionInfo(address, computeInReadAction)
           ?: requestRegionInfo(address, computeInReadAction)
  }

  private fun <R> tryReadRegionInfo(address: Address, computeInReadAction: (DocRegion<T>) -> R): RegionInfo<T, R>? {
    return docAccess.read { scope ->
      val region = scope.addressSpace.getRegion(address) ?: return@read null
      RegionInfo(region, computeInReadAction(region))
    }
  }

  private fun <R> requestRegionInfo(address: Address, computeInReadAction: (DocRegion<T>) -> R): RegionInfo<T, R> {
    // Checks again inside the edit, because another edit may have allocated a region after the
    // failed read.
    return docAccess.edit { scope ->
      val region = scope.addressSpace.getRegion(address) ?: requestRegion(scope, address)
      RegionInfo(region, computeInReadAction(region))
    }
  }

  /**
   * While data is still loading, a region given as oldDocRegion is reused; otherwise a new region
   * is allocated, which is a placeholder for Loading data. requireInRange demands that the
   * returned region covers the address.
   */
  private fun requestRegion(scope: DocAccessScope<T>, address: Address, oldDocRegion: DocRegion<T>? = null): DocRegion<T> {
    val dataRegion = scope.data.getOrFetchRangeForAddress(coroutineScope, address)
    val docRegion = oldDocRegion
         .takeIf { dataRegion is Loading }
         ?: createAndAllocateDocRegion(scope, dataRegion)

    address.requireInRange(docRegion.range)

    if (dataRegion is Loading) {
      // Deferred so that the completion handling starts after the current edit has returned.
      ApplicationManager.getApplication().invokeLater {
        handleDataLoadCompletion(dataRegion, docRegion, unallocateOnCancellation = oldDocRegion == null)
      }
    }

    return docRegion
  }

  /**
   * On cancellation, a placeholder allocated by requestRegion is removed, but an old region kept
   * during refresh stays. The exception is rethrown so that cancellation propagates. On success,
   * the completed region replaces docRegion only while docRegion is still allocated; otherwise the
   * result is dropped.
   */
  private fun handleDataLoadCompletion(dataRegion: Loading<T>, docRegion: DocRegion<T>, unallocateOnCancellation: Boolean) {
    coroutineScope.launch {
      val completedRegion = try {
        dataRegion.awaitCompleted()
      }
      catch (e: CancellationException) {
        docAccess.editSuspend { scope ->
          if (scope.addressSpace.contains(docRegion) && unallocateOnCancellation) {
            unallocateAndDeleteDocRegion(scope, docRegion)
          }
        }
        throw e
      }
      docAccess.editSuspend { scope ->
        if (scope.addressSpace.contains(docRegion)) {
          createAndAllocateDocRegion(scope, completedRegion)
        }
      }
    }
  }

  /**
   * Overlapping regions are unallocated first, so their text span can be measured. The new region
   * is built over that span and allocated, then the old regions' text is deleted, and finally
   * listeners receive the replaced space.
   */
  internal fun createAndAllocateDocRegion(scope: DocAccessScope<T>, dataRegion: DataRegion<T>): DocRegion<T> {
    val unallocatedSpace = scope.addressSpace.unallocate(dataRegion.range)
    val textRange = textRangeOf(scope, unallocatedSpace)
    val newDocRegion = createDocRegion(scope, textRange, dataRegion, unallocatedSpace)
    scope.addressSpace.allocate(newDocRegion)
    unallocatedSpace.filterRegions().forEach { it.deleteFromDocument() }
    fireDocRegionAllocated(unallocatedSpace, newDocRegion)
    return newDocRegion
  }

  private fun createDocRegion(
    scope: DocAccessScope<T>,
    textRange: TextRange,
    dataRegion: DataRegion<T>,
    unallocatedSpace: MutableAddressSpace<DocRegion<T>>
  ): DocRegion<T> {
    // Loading data gets a placeholder and a load error gets an error region. Only loaded data goes
    // to the factory, which also receives the replaced space.
    return when (dataRegion) {
      is Loading ->
        LoadingDocRegion(scope.document, textRange, dataRegion)
      is DataRegion.Completed.LoadError ->
        ErrorDocRegion(scope.document, textRange, dataRegion)
      is DataRegion.Completed.Loaded -> {
        docRegionFactory.createDocRegion(scope.document,
                                         textRange,
                                         dataRegion,
                                         unallocatedSpace)
      }
    }
  }

  internal fun unallocateAndDeleteDocRegion(scope: DocAccessScope<T>, docRegion: DocRegion<T>) {
    // Unallocated first, so lookups stop finding the region before its text disappears.
    scope.addressSpace.unallocate(docRegion)
    docRegion.deleteFromDocument()
  }

  private fun fireDocRegionAllocated(unallocatedSpace: AddressSpace<DocRegion<T>>, newDocRegion: DocRegion<T>) {
    eventDispatcher.multicaster.onDocRegionAllocated(unallocatedSpace, newDocRegion)
  }

  /**
   * The new region takes over the span from the first to the last replaced region, loading placeholders included (the
   * region's rendering deletes them inside its span). If there are none, it goes into the gap between its neighbours.
   */
  private fun textRangeOf(scope: DocAccessScope<T>, space: AddressSpace<DocRegion<T>>): TextRange {
    val regions = space.filterRegions()
    if (regions.isNotEmpty()) {
      return textRangeSpan(regions.first(), regions.last())
    }
    else {
      val (prev, next) = scope.addressSpace.getNeighbors(space.range)
      return textRangeBetween(prev, next)
    }
  }

  private fun textRangeSpan(first: DocRegion<T>, last: DocRegion<T>): TextRange {
    val startOffset = first.textRange.startOffset
    val endOffset = last.textRange.endOffset
    return TextRange(startOffset, endOffset)
  }

  /**
   * Example: prev ends at 120 and next starts at 200, giving 120..200. Only prev gives an empty
   * range at 120, only next gives an empty range at 200, and neither gives 0..0.
   */
  private fun textRangeBetween(first: DocRegion<T>?, last: DocRegion<T>?): TextRange {
    val firstEndOffset = first?.textRange?.endOffset
    val lastStartOffset = last?.textRange?.startOffset
    val startOffset = firstEndOffset ?: lastStartOffset ?: 0
    val endOffset = lastStartOffset ?: firstEndOffset ?: 0
    return TextRange(startOffset, endOffset)
  }

  /**
   * Returns true only when the covering region is a BaseDocRegion; an uncovered address or any
   * other region kind gives false. It never requests loading.
   */
  internal fun isAddressLoaded(address: Address): Boolean =
    docAccess.read { scope -> scope.addressSpace.getRegion(address) is BaseDocRegion }

  /**
   * Line and offset are computed afresh on every call, so they follow later reallocations.
   */
  fun getAddressPosition(address: Address): XSourcePositionEx = AddressPosition(address)

  inner class AddressPosition(val address: Address) : OpenFileDescriptor(project, virtualFile), XSourcePositionEx {
    override fun getLine(): Int {
      // Returns 0 when no region covers the address; reading the line never starts a load.
      val (_, offset) = tryReadRegionInfo(address) { region -> region.getLineNumberInDocument(address) } ?: return 0
      return offset
    }

    override fun getColumn(): Int = 0

    override fun getOffset(): Int {
      val (_, offset) = tryReadRegionInfo(address) { region -> region.getOffsetInDocument(address) } ?: return 0
      return offset
    }

    // The region is requested first, so the navigation target has at least a placeholder with a
    // document offset.
    override fun navigateIn(e: Editor) {
      requestLoading()
      runReadActionBlocking {
        super.navigateIn(e)
      }
    }

    // Completing loadRequested releases any collector of positionUpdateFlow.
    fun requestLoading() {
      readOrRequestRegionInfo(address) {}
      loadRequested.complete()
    }

    val loadRequested: CompletableJob = Job()
    // Waits until requestLoading has run, then emits once whether the address ended up in a loaded
    // region.
    override val positionUpdateFlow: Flow<Boolean> = flow {
      loadRequested.join()
      emit(loadAddress(address) != null)
    }

    override fun createNavigatable(project: Project): Navigatable = this
  }

  /**
   * Lets the region and the value computed from it come from the same lock hold.
   */
  private data class RegionInfo<T, R>(
    val region: DocRegion<T>,
    val result: R
  )

  suspend fun loadAddress(address: Address): AddressRange? {
    /**
     * Returns null when the address cannot be loaded, including when its covering region is not a
     * BaseDocRegion.
     */
    return loadAddress(address) { it.range }
  }

  suspend fun <R> loadAddress(address: Address, computeInReadAction: (BaseDocRegion<T>) -> R): R? {
    return loadAddressInternal(address, computeInReadAction)?.result
  }

  /**
   * While the covering region is a loading placeholder, this waits for it to be unallocated and
   * reads again. If nothing covers the address afterwards, for example after a cancelled load, it
   * returns null. Any other region ends the loop, with a null result for regions that are not
   * BaseDocRegion.
   */
  private suspend fun <R> loadAddressInternal(address: Address, computeInReadAction: (BaseDocRegion<T>) -> R): RegionInfo<T, R?>? {
    val computeIfLoaded: (DocRegion<T>) -> R? = { region ->
      if (region is BaseDocRegion<T>)
        computeInReadAction(region)
      else
        null
    }

    var regionInfo = readOrRequestRegionInfo(address, computeIfLoaded)

    while (true) {
      when (val region = regionInfo.region) {
        is LoadingDocRegion -> {
          region.awaitUnallocation()
          regionInfo = tryReadRegionInfo(address, computeIfLoaded) ?: return null
        }
        else -> return regionInfo
      }
    }
  }

  /**
   * Extends the provided range so that it covers entire address regions.
   * E.g. load whole page while scrolling to address in the middle of the page.
   */
  suspend fun loadRange(range: AddressRange): AddressRange? {
    // Example: for 0x1010..0x2fff with regions 0x1000..0x1fff and 0x2000..0x2fff, the first load
    // widens the start to 0x1000. The next address, 0x2000, widens the end to 0x2fff, and 0x3000
    // passes the end, giving 0x1000..0x2fff. The check against prevAddress stops the loop when
    // adding one cannot move past the last loaded region.
    range.requireNotEmpty()

    var loadedStart = range.start
    var loadedEndInclusive = range.endInclusive
    var nextAddress = range.start
    var prevAddress: Address? = null
    // loaded adjacent address ranges are not merged by address space
    while (true) {
      prevAddress = nextAddress
      val loadedRange = loadAddress(nextAddress) ?: return null

      if (range.start in loadedRange) {
        loadedStart = loadedRange.start.coerceAtMost(loadedStart)
      }
      if (range.endInclusive in loadedRange) {
        loadedEndInclusive = loadedRange.endInclusive.coerceAtLeast(loadedEndInclusive)
      }
      nextAddress = loadedRange.endInclusive.plus(1.coercing)
      if (nextAddress > range.endInclusive || nextAddress == prevAddress) {
        break
      }
    }

    return loadedStart..loadedEndInclusive
  }

  fun getAddress(sourcePosition: XSourcePosition): Address? {
    // Positions in any other file give null.
    return if (sourcePosition.file === virtualFile) getAddressForLine(sourcePosition.line) else null
  }

  override fun getAddressForLine(line: Int): Address? {
    return docAccess.read { scope -> findRegionForLineNoLock(scope, line)?.getAddressForLineNumberInDocument(line) }
  }

  fun findRegionForLine(line: Int): DocRegion<T>? {
    return docAccess.read { scope -> findRegionForLineNoLock(scope, line) }
  }

  @ApiStatus.Internal
  @RequiresEdt
  fun getAddressForLineOnEdt(line: Int): Address? {
    ThreadingAssertions.softAssertEventDispatchThread()
    // Same lookup as getAddressForLine, but through the EDT-specific read of docAccess.
    return docAccess.readOnEdt { scope -> findRegionForLineNoLock(scope, line)?.getAddressForLineNumberInDocument(line) }
  }

  private fun findRegionForLineNoLock(scope: DocAccessScope<T>, line: Int): DocRegion<T>? {
    val lastUsedRegion = lastUsedRangeForLine.get()?.let { scope.addressSpace.getRegion(it.start) }
    //most usages are sequential, so optimize this case
    if (lastUsedRegion != null && line in lastUsedRegion.lineRangeInDocument) {
      val nextRegion = scope.addressSpace.getNeighbors(lastUsedRegion.range).second
      //if nextRegion starts on the same line, prefer it cause this benefits sequential search from top to bottom
      val result = if (nextRegion?.lineRangeInDocument?.first?.let { it <= line } == true) nextRegion else lastUsedRegion
      lastUsedRangeForLine.set(result.range)
      return result
    }

    val regions = scope.addressSpace.filterRegions()
    // Relies on the regions being ordered by their lines in the document; a negative index means
    // no region covers the line.
    val foundIndex = regions.binarySearch { region ->
      val lineRange = region.lineRangeInDocument
      if (lineRange.last < line) {
        -1
      }
      else if(line < lineRange.first) {
        1
      }
      else {
        0
      }
    }

    if (foundIndex < 0) {
      // Clears the cache so the next lookup does not reuse a stale range.
      lastUsedRangeForLine.set(null)
      return null
    }

    val next = regions.getOrNull(foundIndex + 1)
    val result = if (next?.lineRangeInDocument?.first?.let { it <= line } == true) next else regions[foundIndex]
    lastUsedRangeForLine.set(result.range)
    return result
  }

  /**
   * For tests only.
   */
  @TestOnly
  fun waitForLoad(timeoutMs: Long) {
    // Repeats until no placeholder remains. Each wait is bounded by the timeout, and withTimeout
    // throws TimeoutCancellationException if that bound is exceeded.
    while (true) {
      val loadingDocRegion: LoadingDocRegion<*>? = docAccess.read { scope ->
        scope.addressSpace.intervals.filterIsInstance<LoadingDocRegion<*>>().firstOrNull()
      }
      if (loadingDocRegion == null) return
      runBlockingMaybeCancellable {
        withTimeout(timeoutMs.milliseconds) {
          loadingDocRegion.awaitUnallocation()
        }
      }
    }
  }

  fun loadLowerAddresses(line: Int, count: Int) {
    val lineRegion = findRegionForLine(line) ?: return
    val edgeRegion = findPrevEdgeRegion(lineRegion) ?: return
    if (edgeRegion.range.start == Address.MIN_VALUE) return
    val edgeLine = docAccess.read { scope ->
      scope.document.getLineNumber(edgeRegion.textRange.startOffset)
    }
    if (line - edgeLine > count) return

    docAccess.edit { scope ->
      requestRegion(scope, edgeRegion.range.start - 1)
    }
  }

  /**
   * Mirrors loadLowerAddresses, measuring from the block's last offset and requesting end + 1
   * unless the end is MAX_VALUE.
   */
  fun loadHigherAddresses(line: Int, count: Int) {
    val lineRegion = findRegionForLine(line) ?: return
    val edgeRegion = findNextEdgeRegion(lineRegion) ?: return
    if (edgeRegion.range.endInclusive == Address.MAX_VALUE) return
    val edgeLine = docAccess.read { scope ->
      scope.document.getLineNumber(edgeRegion.textRange.endOffset)
    }
    if (edgeLine - line > count) return

    docAccess.edit { scope ->
      requestRegion(scope, edgeRegion.range.endInclusive + 1)
    }
  }

  private fun findNextEdgeRegion(region: DocRegion<*>): DocRegion<*>? {
    return findEdgeRegion(region) { it.range.endInclusive.takeIf { it < Address.MAX_VALUE }?.plus(1) }
  }

  private fun findPrevEdgeRegion(region: DocRegion<*>): DocRegion<*>? {
    return findEdgeRegion(region) { it.range.start.takeIf { it > Address.MIN_VALUE }?.minus(1) }
  }

  /**
   * Walks across adjacent regions until it finds no region or reaches an address bound, and
   * returns the last region reached. It returns null as soon as the start or any visited region is
   * an error or still loading, so the block is not extended while a load is pending or has failed.
   */
  private fun findEdgeRegion(startRegion: DocRegion<*>, nextRegionAddressFn: (DocRegion<*>) -> Address?): DocRegion<*>? {
    return docAccess.read { scope ->
      var region = startRegion
      if(region is ErrorDocRegion || region.dataRegion is Loading) return@read null
      while (true) {
        val nextRegionAddress = nextRegionAddressFn(region) ?: break
        val nextDocRegion = scope.addressSpace[nextRegionAddress] as? DocRegion<*>
        if (nextDocRegion is ErrorDocRegion || nextDocRegion?.dataRegion is Loading) return@read null
        region = nextDocRegion ?: break
      }
      region
    }
  }

  fun storeData(address: Address, dataToStore: ByteArray, completionCallback: (Throwable?) -> Unit = {}) {
    // Only DataLoadException reaches the callback as an error; on success the callback gets null,
    // and it always runs on the EDT scope.
    coroutineScope.launch {
      val err = try {
        dataProvider.storeData(address, dataToStore)
        null
      }
      catch (e: DataLoadException) {
        e
      }
      completionCallback(err)
    }
  }

  /**
   * Used only for successfully loaded data; placeholder and error regions are built here directly.
   */
  fun interface DocRegionFactory<T> {
    fun createDocRegion(
      document: Document,
      textRange: TextRange,
      dataRegion: DataRegion<T>,
      reallocatedSpace: AddressSpace<DocRegion<T>>
    ): DocRegion<T>
  }

  interface DocRegionListener<T> : EventListener {
    /**
     * The default does nothing, so listeners override only what they need.
     */
    fun onDocRegionAllocated(unallocatedSpace: AddressSpace<DocRegion<T>>, newDocRegion: DocRegion<T>) {}
  }
}
