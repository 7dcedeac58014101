package com.jetbrains.cidr.execution.debugger.memory

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * The model of memory shown in a memory view (bytes of a hex dump, instructions of a disassembly):
 * entries of type [T] at addresses, grouped in blocks that a [DataProvider] loads from the debugger.
 * An instance is the cache of one view: the regions loaded, being loaded or failed, by address.
 */
class CidrMemoryData<T>(private val dataProvider: DataProvider<T>) {

  /**
   * One item of memory data, at the addresses of its [range].
   */
  interface DataEntry<out T> : Interval {
    val address: Address
      get() = range.start

    /** The item, null while it is not loaded. */
    val value: T?
  }

  /**
   * Entries over a range of addresses, in address order.
   */
  interface Data<T> : Interval {
    val entries: Iterable<DataEntry<T>>

    /**
     * The part of this data within [subRange], which must lie in [range].
     */
    fun subRange(subRange: AddressRange): Data<T> =
      if (subRange == range) this else subRangeImpl(subRange.checkInRange(range))

    fun subRangeImpl(subRange: AddressRange): Data<T>
  }

  /**
   * Loaded data.
   */
  interface DataBlock<T> : Data<T> {
    override fun subRange(subRange: AddressRange): DataBlock<T> =
      if (subRange == range) this else subRangeImpl(subRange.checkInRange(range))

    override fun subRangeImpl(subRange: AddressRange): DataBlock<T>
  }

  /**
   * Stands for data not loaded yet; loading it asks the provider for [requestRange].
   */
  interface DataPlaceholder<T> : Data<T> {
    val requestRange: AddressRange

    override val entries: Iterable<DataEntry<T>>
      get() = emptyList()

    override fun subRange(subRange: AddressRange): DataPlaceholder<T> =
      if (subRange == range) this else subRangeImpl(subRange.checkInRange(range))

    override fun subRangeImpl(subRange: AddressRange): DataPlaceholder<T>
  }

  /**
   * A data block made of a list of entries sorted by address; its range spans from the first to the last.
   */
  abstract class AbstractData<T>(final override val entries: List<DataEntry<T>>) : DataBlock<T> {
    init {
      require(entries.isNotEmpty()) { "Data must have entries" }
    }

    final override val range: AddressRange = entries.boundSpan()

    /** A block like this one with [entries] only. */
    abstract fun cloneWith(entries: List<DataEntry<T>>): AbstractData<T>

    /** The entries that lie wholly within [subRange]. */
    override fun subRangeImpl(subRange: AddressRange): DataBlock<T> = cloneWith(entries.filterSubRange(subRange))

    override fun toString(): String = "${javaClass.simpleName}($range, ${entries.size} entries)"
  }

  /**
   * Data of a memory view at a place of its address space: loading, loaded, or failed to load.
   */
  sealed interface DataRegion<T> : AddressSpace.Region {
    val data: Data<T>

    override val range: AddressRange
      get() = data.range

    /** Waits until the data is loaded or failed to load. */
    suspend fun awaitCompleted(): Completed<T>

    /**
     * Data being loaded; [data] stands for it until then.
     */
    class Loading<T>(override val data: DataPlaceholder<T>, private val completion: Deferred<Completed<T>>) : DataRegion<T> {
      override suspend fun awaitCompleted(): Completed<T> = completion.await()

      override fun toString(): String = "Loading($range)"
    }

    sealed class Completed<T> : DataRegion<T> {
      override suspend fun awaitCompleted(): Completed<T> = this

      class Loaded<T>(override val data: DataBlock<T>) : Completed<T>() {
        override fun toString(): String = "Loaded($range)"
      }

      class LoadError<T>(override val data: DataPlaceholder<T>, val exception: DataLoadException) : Completed<T>() {
        override fun toString(): String = "LoadError($range, ${exception.message})"
      }
    }
  }

  /**
   * Loads the memory data of a view.
   */
  interface DataProvider<T> {
    /**
     * A placeholder for the data at [address], within the unloaded [holeRange] around it.
     */
    fun createDataPlaceholder(address: Address, holeRange: AddressRange): DataPlaceholder<T>

    /**
     * Loads the data of [range], asked for because of [address].
     * @throws DataLoadException when the debugger cannot give the data
     */
    suspend fun loadData(address: Address, range: AddressRange): List<DataBlock<T>>

    /**
     * Writes [bytes] to the memory at [address].
     * @throws DataLoadException when the memory cannot be written
     */
    suspend fun storeData(address: Address, bytes: ByteArray) {
      throw DataLoadException("Memory cannot be modified here")
    }
  }

  class DataLoadException(message: String, cause: Throwable? = null) : Exception(message, cause)

  private val regions: MutableAddressSpace<DataRegion<T>> = mutableAddressSpace()

  /**
   * The region cached at [address]. Without one, a placeholder for the unloaded hole around the address is cached
   * while its data loads in [scope]; the loaded blocks then take its place, or the failure does.
   */
  fun getOrFetchRangeForAddress(scope: CoroutineScope, address: Address): DataRegion<T> {
    synchronized(this) { regions.getRegion(address) }?.let { return it }
    val completion = CompletableDeferred<DataRegion.Completed<T>>()
    val loading = synchronized(this) {
      regions.getRegion(address)?.let { return it }
      val placeholder = dataProvider.createDataPlaceholder(address, regions[address].range)
      DataRegion.Loading(placeholder, completion).also { regions.allocate(it) }
    }
    scope.launch {
      val completed = try {
        val blocks = dataProvider.loadData(address, loading.data.requestRange)
        loaded(loading, address, blocks)
      }
      catch (e: CancellationException) {
        synchronized(this@CidrMemoryData) {
          if (regions.contains(loading)) regions.unallocate(loading)
        }
        completion.cancel(e)
        throw e
      }
      catch (e: DataLoadException) {
        failed(loading, e)
      }
      catch (e: Exception) {
        failed(loading, DataLoadException(e.message ?: e.javaClass.simpleName, e))
      }
      completion.complete(completed)
    }
    return loading
  }

  /**
   * The blocks replace the placeholder; the result is the block at [address], or a failure when the debugger gave
   * none there.
   */
  private fun loaded(loading: DataRegion.Loading<T>, address: Address, blocks: List<DataBlock<T>>): DataRegion.Completed<T> =
    synchronized(this) {
      if (regions.contains(loading)) regions.unallocate(loading)
      val loadedRegions = blocks.map { DataRegion.Completed.Loaded(it) }
      loadedRegions.forEach { regions.reallocate(it) }
      loadedRegions.firstOrNull { address in it.range }
      ?: DataRegion.Completed.LoadError<T>(loading.data, DataLoadException("No data at $address")).also { regions.reallocate(it) }
    }

  private fun failed(loading: DataRegion.Loading<T>, e: DataLoadException): DataRegion.Completed<T> = synchronized(this) {
    if (regions.contains(loading)) regions.unallocate(loading)
    DataRegion.Completed.LoadError(loading.data, e).also { regions.reallocate(it) }
  }

  /**
   * Forgets the loaded and failed regions in [range], so they are loaded again when next asked for. Regions still
   * loading stay.
   */
  fun invalidateRange(range: AddressRange): Unit = synchronized(this) {
    regions[range].filterRegions().filterIsInstance<DataRegion.Completed<T>>().forEach { regions.unallocate(it) }
  }
}
