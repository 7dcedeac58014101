package com.jetbrains.cidr.execution.debugger.memory

import kotlinx.coroutines.Deferred

/**
 * The model of memory shown in a memory view (bytes of a hex dump, instructions of a disassembly):
 * entries of type [T] at addresses, grouped in blocks that a [DataProvider] loads from the debugger.
 */
class CidrMemoryData<T> private constructor() {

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
  }

  class DataLoadException(message: String, cause: Throwable? = null) : Exception(message, cause)
}
