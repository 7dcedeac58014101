package com.jetbrains.cidr.execution.debugger.memory

/**
 * An inclusive range of addresses. A range whose end lies below its start is empty.
 * Iterating gives each address of the range in turn.
 */
data class AddressRange(override val start: Address, override val endInclusive: Address) : ClosedRange<Address>, Iterable<Address> {

  override fun iterator(): Iterator<Address> = object : Iterator<Address> {
    private var next: Address? = if (isEmpty()) null else start

    override fun hasNext(): Boolean = next != null

    override fun next(): Address {
      val current = next ?: throw NoSuchElementException()
      next = if (current == endInclusive) null else current + 1
      return current
    }
  }

  /**
   * The number of bytes in the range, [Int.MAX_VALUE] for ranges too large to count in an Int.
   */
  val size: Int
    get() {
      if (isEmpty()) return 0
      val lastOffset = endInclusive - start
      return if (lastOffset < 0 || lastOffset >= Int.MAX_VALUE) Int.MAX_VALUE else (lastOffset + 1).toInt()
    }

  fun contains(range: AddressRange): Boolean = !range.isEmpty() && contains(range.start) && contains(range.endInclusive)

  fun intersects(range: AddressRange): Boolean = !intersectWith(range).isEmpty()

  /**
   * The common part of both ranges, [EMPTY] if they don't overlap.
   */
  fun intersectWith(range: AddressRange): AddressRange {
    if (isEmpty() || range.isEmpty()) return EMPTY
    val from = maxOf(start, range.start)
    val to = minOf(endInclusive, range.endInclusive)
    return if (from > to) EMPTY else AddressRange(from, to)
  }

  /**
   * The parts of this range before and after [range].
   */
  fun splitBy(range: AddressRange): Pair<AddressRange, AddressRange> {
    val head = if (range.start > start) AddressRange(start, minOf(endInclusive, range.start - 1)) else EMPTY
    val tail = if (range.endInclusive < endInclusive) AddressRange(maxOf(start, range.endInclusive + 1), endInclusive) else EMPTY
    return Pair(head, tail)
  }

  override fun toString(): String = if (isEmpty()) "[]" else "[$start..$endInclusive]"

  companion object {
    @JvmField
    val EMPTY: AddressRange = AddressRange(Address.MAX_VALUE, Address.MIN_VALUE)

    @JvmField
    val WHOLE: AddressRange = AddressRange(Address.MIN_VALUE, Address.MAX_VALUE)
  }
}
