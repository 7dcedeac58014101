/*
 * Exercises a mutable address space over 0..99 whose intervals are either allocated regions or
 * holes. Allocating splits a hole and freeing merges the neighbouring holes back. Reallocating
 * cuts the regions it overlaps down to their remaining edges, and allocateMissing fills only the
 * holes inside the requested range.
 */
package com.jetbrains.cidr.execution.debugger.memory

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AddressSpaceTest {
  private data class Block(override val range: AddressRange) : AddressSpace.Region

  private fun a(value: Long) = Address.fromUnsignedLong(value)
  /**
   * Both ends are inclusive, as r(0, 9) and r(10, 19) sit side by side.
   */
  private fun r(start: Long, end: Long) = AddressRange(a(start), a(end))

  @Test
  fun allocationSplitsHolesAndFreeingMergesThem() {
    val space = mutableAddressSpace<Block>(r(0, 99))
    val block = space.allocate(Block(r(10, 19)))
    // The hole 0..99 splits into 0..9, the region and 20..99.
    assertEquals(listOf(r(0, 9), r(10, 19), r(20, 99)), space.intervals.map { it.range })
    assertSame(block, space.getRegion(a(15)))
    // Address 25 lies in a hole, so there is no region there.
    assertNull(space.getRegion(a(25)))
    // A second region may not overlap the first.
    assertThrows<IllegalArgumentException> { space.allocate(Block(r(15, 30))) }

    space.unallocate(block)
    // Freeing joins the region and both holes into one hole again.
    assertEquals(listOf(r(0, 99)), space.intervals.map { it.range })
  }

  @Test
  fun reallocationKeepsTheShrunkEdgesOfCutRegions() {
    val space = mutableAddressSpace<Block>(r(0, 99))
    space.allocate(Block(r(0, 9)))
    space.allocate(Block(r(20, 29)))
    // The new 5..24 overlaps both blocks; the callback gets what remains of each, 0..4 and 25..29,
    // and returns a region for it.
    space.reallocate(Block(r(5, 24))) { _, rest -> Block(rest) }
    assertEquals(listOf(r(0, 4), r(5, 24), r(25, 29), r(30, 99)), space.intervals.map { it.range })
    // The span runs from the first region's start to the last region's end, leaving out the hole
    // 30..99.
    assertEquals(r(0, 29), space.regionSpan())
    // Address 10 is inside the new region, and its neighbours are the cut regions on either side.
    val (before, after) = space.getNeighbors(a(10))
    assertEquals(r(0, 4), before?.range)
    assertEquals(r(25, 29), after?.range)
  }

  @Test
  fun holesAreFilledClippedToTheAskedRange() {
    val space = mutableAddressSpace<Block>(r(0, 99))
    space.allocate(Block(r(40, 49)))
    // Only the holes 30..39 and 50..59 are filled; the region at 40..49 and everything outside
    // 30..59 stay as they were.
    val filled = space.allocateMissing(r(30, 59)) { Block(it) }
    assertEquals(listOf(r(30, 39), r(50, 59)), filled.map { it.range })
    // Inside 30..59 the regions now touch end to end, so contiguousRegions lists all three.
    assertEquals(listOf(r(30, 39), r(40, 49), r(50, 59)), space[r(30, 59)].contiguousRegions()?.map { it.range })
    // The whole space still has holes at 0..29 and 60..99, so it gives null.
    assertNull(space.contiguousRegions())
  }
}
