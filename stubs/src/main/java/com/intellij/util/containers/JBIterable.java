// Stand-in for the host platform's JBIterable: an iterable with filtering by type or condition.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Copies its source into a list at once, and each filter builds a new list right away, unlike the
 * platform's lazy JBIterable.
 */
public final class JBIterable<E> implements Iterable<E> {
  private final List<E> myItems;

  private JBIterable(@NotNull List<E> items) {
    myItems = items;
  }

  public static <E> @NotNull JBIterable<E> from(@NotNull Iterable<? extends E> items) {
    List<E> list = new ArrayList<>();
    items.forEach(list::add);
    return new JBIterable<>(list);
  }

  /** The items that are instances of [type]. */
  public <T> @NotNull JBIterable<T> filter(@NotNull Class<T> type) {
    List<T> list = new ArrayList<>();
    for (E item : myItems) {
      if (type.isInstance(item)) list.add(type.cast(item));
    }
    return new JBIterable<>(list);
  }

  public @NotNull JBIterable<E> filter(@NotNull Condition<? super E> condition) {
    List<E> result = new ArrayList<>();
    for (E item : myItems) {
      if (condition.value(item)) result.add(item);
    }
    return new JBIterable<>(result);
  }

  public boolean isEmpty() {
    return myItems.isEmpty();
  }

  @Override
  public @NotNull Iterator<E> iterator() {
    return myItems.iterator();
  }
}
