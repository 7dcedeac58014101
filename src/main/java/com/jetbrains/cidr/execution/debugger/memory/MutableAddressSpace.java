package com.jetbrains.cidr.execution.debugger.memory;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * An address space whose regions can be allocated in holes and given back.
 */
public interface MutableAddressSpace<G extends AddressSpace.Region> extends AddressSpace<G> {
  @Override
  @NotNull MutableAddressSpace<G> get(@NotNull AddressRange range);

  /** Puts {@code region} in place of whatever its range holds. */
  @NotNull MutableAddressSpace<G> reallocate(@NotNull G region);

  /**
   * Puts {@code region} in place of whatever its range holds; the regions it cut are offered back,
   * shrunk to the part outside it, and kept if {@code shrinkEdgeRegion} gives a region for that part.
   */
  @NotNull MutableAddressSpace<G> reallocate(@NotNull G region, @NotNull Function2<? super G, ? super AddressRange, ? extends G> shrinkEdgeRegion);

  /** Allocates {@code region}, which must lie in one hole. */
  <R extends G> @NotNull R allocate(@NotNull R region);

  @NotNull G getOrAllocate(@NotNull Address address, @NotNull Function1<? super AddressRange, ? extends G> createRegion);

  /** Allocates a region made for (a part of) the hole at {@code address}. */
  <R extends G> @NotNull R allocate(@NotNull Address address, @NotNull Function1<? super AddressRange, ? extends R> createRegion);

  /** Fills the holes of {@code range} with regions made for them. */
  <R extends G> @NotNull List<R> allocateMissing(@NotNull AddressRange range, @NotNull Function1<? super AddressRange, ? extends R> createRegion);

  @Nullable G unallocate(@NotNull Address address);

  @NotNull G unallocate(@NotNull G region);

  /** Gives back every region that holds an address of {@code range}; returns them as a space of their own. */
  @NotNull MutableAddressSpace<G> unallocate(@NotNull AddressRange range);
}
