package com.jetbrains.cidr.execution.debugger.memory

/**
 * Intervals keyed by their start address that together cover [range] with no gaps and no overlaps.
 */
internal interface IntervalMap {
  /** The arena: the addresses the map covers. */
  val range: AddressRange

  val size: Int

  val intervals: Collection<Interval>

  /** The interval that holds [address]. */
  operator fun get(address: Address): Interval

  /** The intervals that hold any address of [range]. */
  operator fun get(range: AddressRange): IntervalMap

  operator fun contains(interval: Interval): Boolean

  /** [range] widened to the bounds of the intervals at its ends. */
  fun span(range: AddressRange): AddressRange
}

internal interface InternalMutableIntervalMap : IntervalMap {
  override operator fun get(range: AddressRange): InternalMutableIntervalMap

  /** Removes the intervals that hold any address of [range]. */
  fun removeAll(range: AddressRange)

  fun remove(interval: Interval)

  /** Puts [interval] at its start; gives the interval that started there before. */
  fun put(interval: Interval): Interval?
}
