// Stand-in for the host platform's JBIterable: an iterable with filtering.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

  @Override
  public @NotNull Iterator<E> iterator() {
    return myItems.iterator();
  }
}
