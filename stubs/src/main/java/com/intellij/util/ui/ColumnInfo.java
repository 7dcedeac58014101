// Stand-in for the host platform's ColumnInfo: one column of a ListTableModel, reading a value of Item.
package com.intellij.util.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import java.util.Comparator;

public abstract class ColumnInfo<Item, Aspect> {
  private final @Nullable String name;

  public ColumnInfo(@Nullable String name) {
    this.name = name;
  }

  public @Nullable String getName() {
    return name;
  }

  public abstract @Nullable Aspect valueOf(Item item);

  public boolean isCellEditable(Item item) {
    return false;
  }

  public void setValue(Item item, Aspect value) {
  }

  public @Nullable TableCellRenderer getRenderer(Item item) {
    return null;
  }

  public @Nullable TableCellRenderer getCustomizedRenderer(Item item, TableCellRenderer renderer) {
    return renderer;
  }

  public @Nullable TableCellEditor getEditor(Item item) {
    return null;
  }

  public @Nullable Comparator<Item> getComparator() {
    return null;
  }

  public Class<?> getColumnClass() {
    return String.class;
  }

  /**
   * A null name gives the text "null" in this stub, while the platform's ColumnInfo returns the
   * name itself, null included.
   */
  @Override
  public String toString() {
    return String.valueOf(name);
  }
}
