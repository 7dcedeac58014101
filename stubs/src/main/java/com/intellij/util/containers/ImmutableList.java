// Stand-in for the host platform's ImmutableList: a read-only list over the elements it is given.
package com.intellij.util.containers;

import java.util.AbstractList;
import java.util.List;

public class ImmutableList<E> extends AbstractList<E> {
  private final List<? extends E> myElements;

  public ImmutableList(List<? extends E> elements) {
    myElements = List.copyOf(elements);
  }

  @Override
  public E get(int index) {
    return myElements.get(index);
  }

  @Override
  public int size() {
    return myElements.size();
  }
}
