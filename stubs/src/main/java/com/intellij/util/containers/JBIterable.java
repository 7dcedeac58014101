// Stand-in for the host platform's JBIterable: a sequence with filtering.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class JBIterable<E> implements Iterable<E> {
  private final Iterable<E> myItems;

  private JBIterable(@NotNull Iterable<E> items) {
    myItems = items;
  }

  public static @NotNull <E> JBIterable<E> from(@NotNull Iterable<E> items) {
    return new JBIterable<>(items);
  }

  public @NotNull JBIterable<E> filter(@NotNull Condition<? super E> condition) {
    List<E> result = new ArrayList<>();
    for (E item : myItems) {
      if (condition.value(item)) result.add(item);
    }
    return new JBIterable<>(result);
  }

  public boolean isEmpty() {
    return !iterator().hasNext();
  }

  @Override
  public @NotNull Iterator<E> iterator() {
    return myItems.iterator();
  }
}
