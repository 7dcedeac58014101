// Stand-in for the host platform's CollectionComboBoxModel: a combo box model over a list of items.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.DefaultComboBoxModel;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CollectionComboBoxModel<T> extends DefaultComboBoxModel<T> {
  /**
   * Copies the items into its own vector; the platform's model keeps the given list itself.
   */
  public CollectionComboBoxModel(@NotNull List<T> items) {
    super(new Vector<>(items));
  }

  public CollectionComboBoxModel(@NotNull List<T> items, T selection) {
    this(items);
    setSelectedItem(selection);
  }

  public @NotNull List<T> getItems() {
    List<T> result = new ArrayList<>();
    for (int i = 0; i < getSize(); i++) result.add(getElementAt(i));
    return result;
  }

  public void add(int index, T item) {
    insertElementAt(item, index);
  }
}
