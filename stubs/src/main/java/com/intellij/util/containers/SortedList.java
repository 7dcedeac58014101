// Stand-in for the host platform's SortedList: a list kept in comparator order.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Add inserts after every element not greater, so ties keep insertion order.
 */
public class SortedList<T> extends AbstractList<T> {
  private final Comparator<? super T> myComparator;
  private final List<T> myDelegate = new ArrayList<>();

  public SortedList(@NotNull Comparator<? super T> comparator) {
    myComparator = comparator;
  }

  @Override
  public boolean add(T t) {
    int i = 0;
    while (i < myDelegate.size() && myComparator.compare(myDelegate.get(i), t) <= 0) i++;
    myDelegate.add(i, t);
    return true;
  }

  @Override
  public T get(int index) {
    return myDelegate.get(index);
  }

  @Override
  public T remove(int index) {
    return myDelegate.remove(index);
  }

  @Override
  public int size() {
    return myDelegate.size();
  }
}
