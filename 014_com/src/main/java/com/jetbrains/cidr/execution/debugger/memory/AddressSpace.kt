package com.jetbrains.cidr.execution.debugger.memory

import java.util.Collections
import java.util.NavigableMap

/**
 * Creates a read-only address space limited to [arena]; by default it covers every address.
 */
fun <G : AddressSpace.Region> AddressSpace(arena: AddressRange = AddressRange.WHOLE): AddressSpace<G> =
  AddressSpaceImpl<G>(arena)

/**
 * Creates a mutable address space limited to [arena]; by default it covers every address.
 */
fun <G : AddressSpace.Region> MutableAddressSpace(arena: AddressRange = AddressRange.WHOLE): MutableAddressSpace<G> =
  AddressSpaceImpl<G>(arena)

/**
 * Returns the address itself, so calls can be chained.
 */
internal fun IntervalMap.requireAddressInArena(address: Address): Address =
  address.requireInRange(range) { "Address is not within arena: $address; arena=$range" }

internal fun IntervalMap.requireAddressRangeIntersectsArena(addressRange: AddressRange): AddressRange =
  addressRange.apply {
    // An empty range is rejected before the intersection test; a range that only partly overlaps
    // the arena still passes and is returned unchanged.
    require(requireNotEmpty().intersects(this@requireAddressRangeIntersectsArena.range)) {
      "Range doesn't intersect arena: $this; arena=${this@requireAddressRangeIntersectsArena.range}"
    }
  }

/**
 * One shared immutable instance, so it must never be written to.
 */
internal val EMPTY_NAVIGABLE_MAP: NavigableMap<Address, Interval> = Collections.emptyNavigableMap()
