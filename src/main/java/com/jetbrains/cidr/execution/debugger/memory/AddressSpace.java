package com.jetbrains.cidr.execution.debugger.memory;

import kotlin.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * The whole of an arena of addresses, cut into regions of type {@code G} and the holes between them.
 * Any address of the arena falls into exactly one interval: a region or a hole. The space itself is the interval of its arena.
 */
public interface AddressSpace<G extends AddressSpace.Region> extends Interval {
  /**
   * A part of the address space that holds something.
   */
  interface Region extends Interval {
  }

  /** The regions and holes, in address order. */
  @NotNull Collection<Interval> getIntervals();

  /** The regions, in address order. */
  @NotNull List<G> filterRegions();

  /** The regions when they follow each other with no hole between them, else null. */
  @Nullable List<G> contiguousRegions();

  @Nullable G getRegion(@NotNull Address address);

  @NotNull Interval get(@NotNull Address address);

  /** The part of this space that covers {@code range}, widened to whole intervals. */
  @NotNull AddressSpace<G> get(@NotNull AddressRange range);

  boolean contains(@NotNull Interval interval);

  /** The regions just before and just after the interval at {@code address}, holes skipped. */
  @NotNull Pair<G, G> getNeighbors(@NotNull Address address);

  @NotNull Pair<G, G> getNeighbors(@NotNull AddressRange range);

  /** {@code range} widened to the bounds of the intervals at its ends. */
  @NotNull AddressRange span(@NotNull AddressRange range);

  /** The span of {@code range} without the holes at its ends; empty when it holds no region. */
  @NotNull AddressRange regionSpan(@NotNull AddressRange range);

  default @NotNull AddressRange regionSpan() {
    return regionSpan(getRange());
  }
}
