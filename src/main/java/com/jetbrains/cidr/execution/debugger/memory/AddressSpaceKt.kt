/*
 * Provides top-level factories that create empty address spaces, each beginning as one hole over
 * the arena, plus argument checks that reject addresses and ranges outside an interval map's
 * arena.
 */
@file:JvmName("AddressSpaceKt")

package com.jetbrains.cidr.execution.debugger.memory

import java.util.Collections
import java.util.NavigableMap

/**
 * Creates empty address space
 */
@JvmOverloads
fun <G : AddressSpace.Region> AddressSpace(arena: AddressRange = AddressRange.WHOLE): AddressSpace<G> =
  AddressSpaceImpl(arena)

/**
 * Same implementation as AddressSpace, returned under its mutable type.
 */
@JvmOverloads
fun <G : AddressSpace.Region> mutableAddressSpace(arena: AddressRange = AddressRange.WHOLE): MutableAddressSpace<G> =
  AddressSpaceImpl(arena)

/**
 * Returns the address unchanged, so the check can wrap an argument inline.
 */
internal fun requireAddressInArena(map: IntervalMap, address: Address): Address {
  require(map.range.contains(address)) {
    "Address is not within arena: $address; arena=${map.range}"
  }
  return address
}

internal fun requireAddressRangeIntersectsArena(map: IntervalMap, addressRange: AddressRange): AddressRange {
  // An empty range fails the non-empty check before any intersection test is made.
  require(addressRange.requireNotEmpty().intersects(map.range)) {
    "Range doesn't intersect arena: $addressRange; arena=${map.range}"
  }
  return addressRange
}

internal val EMPTY_NAVIGABLE_MAP: NavigableMap<Address, Interval> = Collections.emptyNavigableMap()
