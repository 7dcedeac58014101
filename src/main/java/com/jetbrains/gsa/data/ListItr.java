package com.jetbrains.gsa.data;

/**
 * Walks a {@link List} from its first item; items added while walking are reached too.
 */
public class ListItr {
  private final List list;
  private int index;

  public ListItr(List list) {
    this.list = list;
  }

  public boolean isDone() {
    return index >= list.items.size();
  }

  public Object get() {
    return list.items.get(index);
  }

  public void next() {
    index++;
  }
}
