package com.jetbrains.cidr.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Merges two orders of the same items.
 */
public final class CidrOrderMerger {
  private CidrOrderMerger() {
  }

  /**
   * The original order with the places of the items the updated order holds filled in the updated
   * order; items only the updated order holds come last. Items only the original order holds stay at
   * their places when {@code keepOriginalOnly}, else they are dropped.
   */
  @NotNull
  public static <T> List<T> mergeWithUpdatedOrderPrecedence(@NotNull List<T> originalOrder,
                                                            @NotNull List<T> updatedOrder,
                                                            boolean keepOriginalOnly) {
    Set<T> updated = new LinkedHashSet<>(updatedOrder);
    Set<T> original = new HashSet<>(originalOrder);
    Collection<T> emitted = new HashSet<>();
    Iterator<T> updatedIterator = updated.stream().filter(original::contains).iterator();
    List<T> result = new ArrayList<>();
    for (T each : originalOrder) {
      if (updated.contains(each)) {
        if (updatedIterator.hasNext()) {
          T next = updatedIterator.next();
          if (emitted.add(next)) result.add(next);
        }
      }
      else if (keepOriginalOnly && emitted.add(each)) {
        result.add(each);
      }
    }
    for (T each : updated) {
      if (emitted.add(each)) result.add(each);
    }
    return result;
  }
}
