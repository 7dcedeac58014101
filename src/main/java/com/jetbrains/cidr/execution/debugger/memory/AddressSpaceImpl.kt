/*
 * Keeps an arena of addresses fully covered by an interval map of regions and private holes, so
 * every address lookup finds exactly one interval. Allocation finds the hole around an address or
 * range, asks the caller for a region inside it, and splits the hole around that region.
 * Unallocation removes intervals and writes one hole spanning them plus any holes next to them, so
 * two holes are never left side by side. The span helpers widen ranges to whole intervals and to
 * their neighbours, and reallocation, neighbour lookup and regionSpan all depend on them.
 */
package com.jetbrains.cidr.execution.debugger.memory

/**
 * AddressRange-based map for Region.
 * The address space includes the whole range, so any address can be found in the map; when there is no real region
 * containing the address, a hole "spans" until next region.
 */
internal open class AddressSpaceImpl<G: AddressSpace.Region> private constructor(
  private val myIntervalMap: InternalMutableIntervalMap
) : MutableAddressSpace<G> {

  /**
   * Starts with a single hole covering the whole arena, so lookups never miss.
   */
  constructor(arena: AddressRange = AddressRange.WHOLE) : this(IntervalTreeMap(arena).also { it.put(Hole(arena)) })

  @Suppress("UNCHECKED_CAST")
  private fun getAsRegion(asRegion: Interval): G? =
    (asRegion as? AddressSpace.Region)?.let { it as? G }

  override val range: AddressRange get() = myIntervalMap.range

  override fun getIntervals(): Collection<Interval> = myIntervalMap.intervals

  override fun filterRegions(): List<G> {
    return intervals.mapNotNull(::getAsRegion)
  }

  override fun contiguousRegions(): List<G>? {
    // The non-local return gives null as soon as any hole appears, so the list exists only when
    // regions cover the space end to end.
    return intervals.map { getAsRegion(it) ?: return null }
  }

  override fun getRegion(address: Address): G? = getAsRegion(myIntervalMap[address])

  override fun get(address: Address): Interval = myIntervalMap[address]

  /**
   * Wraps the map's sub-range result through the private constructor, so no new arena hole is
   * added.
   */
  override fun get(range: AddressRange): MutableAddressSpace<G> = AddressSpaceImpl(myIntervalMap.get(range))

  override fun contains(interval: Interval): Boolean = interval in myIntervalMap

  override fun getNeighbors(address: Address): Pair<G?, G?> = getNeighbors(myIntervalMap[address].range)

  override fun getNeighbors(range: AddressRange): Pair<G?, G?> {
    // The range is first widened over adjacent holes and then by one interval on each side. For
    // example, with A[0..9], a hole [10..19] and B[20..29], address 15 gives A and B. If widening
    // cannot leave the range, for example at the arena edge, that side returns null.
    val (prev, next) = span(spanAdjacentHoles(range), beyondBoundaries = true)

    return Pair(
      if (range.contains(prev)) null else getRegion(prev),
      if (range.contains(next)) null else getRegion(next)
    )
  }

  override fun reallocate(region: G): MutableAddressSpace<G> {
    // Everything that intersects the region's range is first turned into one hole, so the allocate
    // call finds a single hole containing the range.
    return unallocate(region.range).also {
      allocate(region)
    }
  }

  override fun reallocate(region: G, shrinkEdgeRegion: (G, AddressRange) -> G?): MutableAddressSpace<G> {
    val range = region.range
    val unallocatedSpace = unallocate(range)
    allocate(region)

    // Try to reallocate edge regions
    val unallocatedRegions = unallocatedSpace.filterRegions()
    // For example, removing X[0..15] and Y[16..31] for a new region [8..23] gives the head range
    // 0..7, offered to X, and the tail range 24..31, offered to Y.
    val (headRange, tailRange) = unallocatedSpace.regionSpan().splitBy(range)
    if (unallocatedRegions.isNotEmpty()) {
      if (!headRange.isEmpty()) {
        reallocateEdge(shrinkEdgeRegion, unallocatedRegions.first(), headRange)
      }
      if (!tailRange.isEmpty()) {
        reallocateEdge(shrinkEdgeRegion, unallocatedRegions.last(), tailRange)
      }
    }

    return unallocatedSpace
  }

  override fun <R: G> allocate(region: R): R {
    val range = region.range
    val intervals = myIntervalMap.get(range).intervals
    // The range must lie inside exactly one interval, and that interval must be a hole.
    val hole = intervals.singleOrNull() as? Hole
    require(hole != null) {
      "Range $range is occupied with $intervals"
    }

    return allocateRegion(hole) { region }.also { assert(it === region) }
  }

  override fun getOrAllocate(address: Address, createRegion: (AddressRange) -> G): G {
    return getRegion(address) ?: allocate(address, createRegion)
  }

  override fun <R: G> allocate(address: Address, createRegion: (AddressRange) -> R): R {
    // createRegion receives the whole hole range, and its result must lie within that hole.
    requireAddressInArena(myIntervalMap, address)
    return allocateRegion(allocationHoleFor(address), createRegion)
  }

  private fun allocationHoleFor(address: Address): Hole {
    val interval = myIntervalMap[address]
    if (interval !is Hole) {
      throw IllegalArgumentException("Interval at $address is occupied by $interval")
    }
    return interval
  }

  override fun <R: G> allocateMissing(range: AddressRange, createRegion: (AddressRange) -> R): List<R> {
    val allocatedRegions = mutableListOf<R>()

    // Each hole gets a region clipped to the range. For example, range 5..25 over the holes 0..9
    // and 20..29 creates regions at 5..9 and 20..25.
    myIntervalMap[range].intervals.forEach { interval ->
      if (interval is Hole) {
        allocatedRegions += allocateRegion(interval) {
          createRegion(it.intersectWith(range))
        }
      }
    }

    return allocatedRegions
  }

  private inline fun <R: G> allocateRegion(hole: Hole, createRegion: (AddressRange) -> R): R {
    val region = createRegion(hole.range).checkInRange(hole.range)
    splitHolePutRegion(hole, region)
    return region
  }

  /**
   * Puts back a leading hole, then the region, then a trailing hole, dropping any that are empty.
   * For example, hole 0..99 with region 10..19 leaves holes 0..9 and 20..99, so the arena stays
   * fully covered.
   */
  private fun splitHolePutRegion(hole: Hole, region: G) {
    val holeRange = hole.range
    val regionRange = region.range

    myIntervalMap.remove(hole)

    if (regionRange != holeRange) {
      regionRange.checkInRange(holeRange)
      val (precedingRange, followingRange) = holeRange.splitBy(regionRange)
      newHoleUnlessEmpty(precedingRange)?.let(myIntervalMap::put)
      myIntervalMap.put(region)
      newHoleUnlessEmpty(followingRange)?.let(myIntervalMap::put)
    }
    else {
      myIntervalMap.put(region)
    }
  }

  override fun unallocate(address: Address): G? {
    val unallocatedRegion = getAsRegion(myIntervalMap[address]) ?: return null
    return replaceIntervalWithHole(unallocatedRegion)
  }

  override fun unallocate(region: G): G {
    require(region in this) { "Attempting to unallocate region $region which is not allocated" }
    return replaceIntervalWithHole(region)
  }

  override fun unallocate(range: AddressRange): MutableAddressSpace<G> {
    val unallocatedSpace = get(range)
    // Returns the intervals captured before they were replaced, which is what reallocate uses to
    // find the edge regions.
    return replaceIntervalWithHole(unallocatedSpace)
  }

  private fun <I: Interval> replaceIntervalWithHole(interval: I): I {
    // Merging with neighbouring holes keeps holes from touching. For example, hole 0..9, region
    // 10..19 and hole 20..29 become one hole 0..29.
    val holeRange = spanAdjacentHoles(interval.range)
    myIntervalMap.removeAll(holeRange)
    myIntervalMap.put(Hole(holeRange))

    return interval
  }

  override fun span(range: AddressRange): AddressRange = myIntervalMap.span(range)

  override fun regionSpan(range: AddressRange): AddressRange {
    // Holes at either end are trimmed, so range 5..25 over hole 0..9, region 10..19 and hole
    // 20..29 gives 10..19. A range inside a single hole gives EMPTY.
    val span = span(range)
    val firstInterval = get(span.start)
    val lastInterval = get(span.endInclusive)

    if (firstInterval === lastInterval) {
      return when (firstInterval) {
        is Hole -> AddressRange.EMPTY
        else -> firstInterval.range
      }
    }

    return AddressRange(
      when (firstInterval) {
        is Hole -> firstInterval.range.endInclusive + 1
        else -> firstInterval.range.start
      },
      when (lastInterval) {
        is Hole -> lastInterval.range.start - 1
        else -> lastInterval.range.endInclusive
      }
    )
  }

  private fun span(range: AddressRange, beyondBoundaries: Boolean): AddressRange {
    return span(range, beyondBoundaries, beyondBoundaries)
  }

  private fun span(range: AddressRange, beyondLeftBoundary: Boolean, beyondRightBoundary: Boolean): AddressRange {
    val spanned = span(range)
    if (!beyondLeftBoundary && !beyondRightBoundary) return spanned
    // Stepping one address past a flagged boundary and spanning again pulls in the neighbouring
    // interval on that side.
    return span(AddressRange(
      spanned.start.spanMinus(beyondLeftBoundary),
      spanned.endInclusive.spanPlus(beyondRightBoundary)
    ))
  }

  private fun spanAdjacentHoles(range: AddressRange): AddressRange {
    // Takes whole intervals first, then extends only toward the sides whose neighbour is a hole.
    val spanned = span(range, false)
    val adjacentRange = span(spanned, true)
    return span(
      spanned,
      beyondLeftBoundary = myIntervalMap[adjacentRange.start] is Hole,
      beyondRightBoundary = myIntervalMap[adjacentRange.endInclusive] is Hole
    )
  }

  private fun reallocateEdge(
    shrinkEdgeRegion: (G, AddressRange) -> G?,
    edgeRegion: G,
    subRange: AddressRange
  ) {
    // A null result from the callback leaves that edge range as a hole.
    val subRegion = shrinkEdgeRegion(edgeRegion, subRange) ?: return
    subRegion.checkInRange(subRange)
    allocate(subRegion)
  }

  private fun newHoleUnlessEmpty(range: AddressRange) =
    if (range.isEmpty()) null else Hole(range)

  private fun Address.spanPlus(b: Boolean) = if (b) plus(with(Address) { 1.coercing }) else this
  private fun Address.spanMinus(b: Boolean) = if (b) minus(with(Address) { 1.coercing }) else this

  /**
   * Fills every address that no region covers.
   */
  private data class Hole(override val range: AddressRange) : Interval
}
