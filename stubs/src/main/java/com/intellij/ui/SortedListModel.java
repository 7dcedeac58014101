// Stand-in for the host platform's SortedListModel: a list model that keeps its items in comparator order.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.AbstractListModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class SortedListModel<T> extends AbstractListModel<T> {
  private final Comparator<? super T> myComparator;
  private final List<T> myItems = new ArrayList<>();

  public SortedListModel(@NotNull Comparator<? super T> comparator) {
    myComparator = comparator;
  }

  public void addAll(@NotNull Collection<? extends T> items) {
    if (items.isEmpty()) return;
    myItems.addAll(items);
    myItems.sort(myComparator);
    // All items are re-sorted and reported to listeners as changed across the whole list, not as
    // an added interval.
    fireContentsChanged(this, 0, myItems.size() - 1);
  }

  @Override
  public int getSize() {
    return myItems.size();
  }

  @Override
  public T getElementAt(int index) {
    return myItems.get(index);
  }
}
