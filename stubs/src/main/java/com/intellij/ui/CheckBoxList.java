// Stand-in for the host platform's CheckBoxList: a list of check boxes, each standing for one item.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListModel;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class CheckBoxList<T> extends JList<JCheckBox> {
  private final Map<JCheckBox, T> myItems = new IdentityHashMap<>();
  /**
   * This stub stores the listener but never calls it and handles no clicks or keys, whereas the
   * platform's list toggles a box on click or space and tells the listener.
   */
  private @Nullable CheckBoxListListener myListener;

  public CheckBoxList() {
    this(new DefaultListModel<>());
  }

  public CheckBoxList(@NotNull ListModel<JCheckBox> model) {
    super(model);
  }

  public CheckBoxList(@Nullable CheckBoxListListener listener) {
    this();
    myListener = listener;
  }

  public void setCheckBoxListListener(@Nullable CheckBoxListListener listener) {
    myListener = listener;
  }

  public void setItems(@NotNull List<? extends T> items, @NotNull Function<? super T, String> converter) {
    ((DefaultListModel<JCheckBox>)getModel()).clear();
    myItems.clear();
    for (T item : items) {
      addItem(item, converter.apply(item), false);
    }
  }

  public void addItem(T item, String text, boolean selected) {
    JCheckBox checkBox = new JCheckBox(text, selected);
    myItems.put(checkBox, item);
    ((DefaultListModel<JCheckBox>)getModel()).addElement(checkBox);
  }

  public int getItemsCount() {
    return getModel().getSize();
  }

  public @Nullable T getItemAt(int index) {
    return myItems.get(getModel().getElementAt(index));
  }

  public boolean isItemSelected(int index) {
    return getModel().getElementAt(index).isSelected();
  }

  public void setItemSelected(T item, boolean selected) {
    for (int i = 0; i < getItemsCount(); i++) {
      if (Objects.equals(getItemAt(i), item)) getModel().getElementAt(i).setSelected(selected);
    }
  }

  private final com.intellij.util.ui.StatusText myEmptyText = new com.intellij.util.ui.StatusText();

  public @NotNull com.intellij.util.ui.StatusText getEmptyText() {
    return myEmptyText;
  }
}
