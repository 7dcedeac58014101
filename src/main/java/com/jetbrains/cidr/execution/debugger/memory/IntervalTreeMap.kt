/*
 * A TreeMap of adjacent intervals keyed by their start address, covering an arena range. An
 * address is resolved with floorEntry, so each address belongs to the interval with the greatest
 * start not above it. span widens a range outward to whole interval boundaries, and both
 * get(range) and removeAll act on the submap of that widened span. put enforces adjacency: the new
 * interval must lie inside the arena, must touch its predecessor, and must not reach into the next
 * interval.
 */
package com.jetbrains.cidr.execution.debugger.memory

import java.util.NavigableMap
import java.util.TreeMap

@Suppress("CovariantEquals")
internal class IntervalTreeMap(override val range: AddressRange, map: NavigableMap<Address, Interval> = EMPTY_NAVIGABLE_MAP)
    : TreeMap<Address, Interval>(map), InternalMutableIntervalMap {

    override val size: Int
        get() = super.size

    override val intervals: Collection<Interval>
        get() = values

    override operator fun get(address: Address): Interval {
        // floorEntry finds an owner only because intervals are contiguous and the first one starts
        // at the arena start.
        return floorEntry(requireAddressInArena(this, address)).value
    }

    override fun get(range: AddressRange): InternalMutableIntervalMap {
        val rangeSpan = span(range)
        val map = subMapView(rangeSpan)
        // The returned map wraps a subMap view, so it shares its entries with this map.
        return IntervalTreeMap(rangeSpan, map).apply { assert(isNotEmpty()) }
    }

    override fun contains(interval: Interval): Boolean {
        // Compares with the interval stored at that start, not merely whether the key exists.
        return get(interval.range.start) == interval
    }

    override fun span(range: AddressRange): AddressRange {
        requireAddressRangeIntersectsArena(this, range)
        val start = floorKey(range.start) ?: this.range.start
        // With keys 0, 10, 20 in arena 0..29, range 12..15 gives start 10 and end 20 - 1 = 19, so
        // the span is 10..19.
        val endInclusive = higherKey(range.endInclusive)?.minus(1) ?: this.range.endInclusive
        return AddressRange(start, endInclusive).checkNotEmpty()
    }

    private fun subMapView(rangeSpan: AddressRange) =
            subMap(rangeSpan.start, true, rangeSpan.endInclusive, true)

    override fun removeAll(range: AddressRange) {
        // Remove all intervals entirely contained in range or intersecting with an edge
        subMapView(span(range)).clear()
    }

    override fun remove(interval: Interval) {
        val oldInterval = super.remove(interval.range.start)
        check(oldInterval == interval, {
            "Removed unexpected interval $oldInterval"
        })
    }

    /**
     * Must be contained within arena range and fit into surrounding bounds
     */
    override fun put(interval: Interval): Interval? {
        val range = interval.range
        val start = range.start
        require(this.range.contains(range), { "Interval must be allocated within arena range" })
        val oldInterval = put(start, interval)
        // A replaced interval at the same start must cover the whole new range; otherwise this is
        // an error.
        if (oldInterval?.range?.contains(range) == false) error("Attempting unsafe region replacement")
        // The interval before start must end exactly at start - 1, so no gap is left.
        if (start > this.range.start && get(start - 1).range.endInclusive != start - 1)
            error("New region put next to a hole (must be adjacent)")
        // If a later key lies at or before range.endInclusive, that address resolves to another
        // interval and this check fails.
        check(get(range.endInclusive) === interval, { "New region overlaps a subsequent" })
        return oldInterval
    }

}
