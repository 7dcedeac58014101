/*
 * Supplies byte-level data blocks and placeholders for a hexdump memory view. Loaded memory hunks
 * become ByteData blocks, whose entries pair each address in the range with one byte read from a
 * byte list starting at an offset. Taking a subrange passes the same list with a shifted offset,
 * not a sliced list. Unloaded gaps become placeholders whose entries have null values, and each
 * entry covers exactly one address.
 */
package com.jetbrains.cidr.execution.debugger.memory.hexdump

import com.jetbrains.cidr.execution.debugger.backend.LLMemoryHunk
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import com.jetbrains.cidr.execution.debugger.memory.toAlignedBlockRange
import com.jetbrains.cidr.execution.debugger.memory.toRange
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataBlock
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataEntry
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataPlaceholder

abstract class AbstractHexdumpDataProvider : CidrMemoryData.DataProvider<Byte> {

  override fun createDataPlaceholder(address: Address, holeRange: AddressRange): DataPlaceholder<Byte> {
    val blockAlignment = 256
    // The placeholder covers the intersection of the 256-byte aligned block computed for the
    // address and the hole, so it never reaches past the hole.
    val alignedBlockRange = address.toAlignedBlockRange(blockAlignment)
    return ByteDataPlaceholder(alignedBlockRange.intersectWith(holeRange))
  }

  fun fromMemoryHunkList(memoryHunks: List<LLMemoryHunk>): List<ByteData> {
    return memoryHunks.map { ByteData(it) }
  }

  class ByteData : DataBlock<Byte> {
    private val offset: Int
    val bytes: List<Byte>
    override val range: AddressRange
    override val entries: Iterable<DataEntry<Byte>>

    constructor(range: AddressRange, bytes: List<Byte>) : this(range, bytes, 0)

    constructor(range: AddressRange, bytes: List<Byte>, offset: Int) {
      // Checks that the bytes left after offset are at least as long as the range.
      require(bytes.size - offset >= range.size.toInt())
      this.range = range
      this.bytes = bytes
      this.offset = offset
      this.entries = this.rangeEntries
    }

    fun getOffset(): Int {
      return this.offset
    }

    constructor(memoryHunk: LLMemoryHunk) : this(memoryHunk.range, memoryHunk.bytes)

    override fun subRangeImpl(subRange: AddressRange): DataBlock<Byte> {
      // The offset is shifted by the distance between the starts: a range from 0x1000 with offset
      // 0 and a subrange from 0x1010 gives offset 16.
      return ByteData(subRange, bytes, offset + subRange.start.minus(range.start).toInt())
    }

    /**
     * Each iteration builds a new sequence, so entries are created lazily and not stored.
     */
    private val rangeEntries: Iterable<DataEntry<Byte>>
      get() = range
        .asSequence()
        .mapIndexed { i, address -> SingleByteDataEntry(address, bytes[offset + i]) }
        .asIterable()
  }

  /**
   * requestRange is kept as given through every subrange, so a clipped placeholder still reports
   * the range it was first made for.
   */
  private class ByteDataPlaceholder constructor(override val range: AddressRange, override val requestRange: AddressRange) : DataPlaceholder<Byte> {

    override val entries: Iterable<DataEntry<Byte>> = range
      .asSequence()
      .map { SingleByteDataEntry(it, null) }
      .asIterable()

    override fun subRangeImpl(subRange: AddressRange): ByteDataPlaceholder {
      return ByteDataPlaceholder(subRange, requestRange)
    }

    constructor(range: AddressRange) : this(range, range)
  }

  private class SingleByteDataEntry<T>(override val address: Address, override val value: T?) : DataEntry<T> {
    override val range: AddressRange
      get() = address.toRange(1)
  }
}
