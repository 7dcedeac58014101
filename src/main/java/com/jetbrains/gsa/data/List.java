package com.jetbrains.gsa.data;

import java.util.ArrayList;

/**
 * The list of generator files, in the order they are added; walked with a {@link ListItr}.
 */
public class List {
  final ArrayList<Object> items = new ArrayList<>();

  public void add(Object item) {
    items.add(item);
  }

  /**
   * Appends all items of the other list.
   */
  public void cat(List other) {
    items.addAll(other.items);
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }
}
