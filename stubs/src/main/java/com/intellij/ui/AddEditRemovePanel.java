// Stand-in for the host platform's AddEditRemovePanel: a table of items backed by a list, with add, edit and remove.
package com.intellij.ui;

import com.intellij.ui.table.JBTable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;
import java.awt.BorderLayout;
import java.util.List;

public abstract class AddEditRemovePanel<T> extends JPanel {
  /** How an item shows in the table's columns, and how an edit goes back into it. */
  public abstract static class TableModel<T> {
    public abstract int getColumnCount();

    public abstract @Nullable String getColumnName(int columnIndex);

    public abstract Object getField(T o, int columnIndex);

    public void setValue(Object aValue, T data, int columnIndex) {
    }

    public boolean isEditable(int column) {
      return false;
    }
  }

  private final TableModel<T> myModel;
  private final List<T> myData;
  private final JBTable myTable;

  public AddEditRemovePanel(@NotNull TableModel<T> model, @NotNull List<T> data) {
    super(new BorderLayout());
    myModel = model;
    myData = data;
    myTable = createTable();
    myTable.setModel(new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return myData.size();
      }

      @Override
      public int getColumnCount() {
        return myModel.getColumnCount();
      }

      @Override
      public String getColumnName(int column) {
        return myModel.getColumnName(column);
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        return myModel.getField(myData.get(rowIndex), columnIndex);
      }

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
        return myModel.isEditable(columnIndex);
      }

      @Override
      public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        myModel.setValue(aValue, myData.get(rowIndex), columnIndex);
      }
    });
    add(new JScrollPane(myTable), BorderLayout.CENTER);
  }

  /** The table the items are shown in; subclasses may give one of their own. */
  protected @NotNull JBTable createTable() {
    return new JBTable();
  }

  protected abstract @Nullable T addItem();

  protected abstract boolean removeItem(T o);

  protected abstract @Nullable T editItem(T o);

  public boolean isUpDownSupported() {
    return false;
  }

  public @NotNull JBTable getTable() {
    return myTable;
  }

  public @NotNull List<T> getData() {
    return myData;
  }

  /** Adds a new item at the end, if addItem gives one. */
  public void doAdd() {
    T item = addItem();
    if (item == null) return;
    myData.add(item);
    ((AbstractTableModel)myTable.getModel()).fireTableDataChanged();
  }

  /** Removes the item at the row, if removeItem allows. */
  public void doRemove(int row) {
    if (row < 0 || row >= myData.size() || !removeItem(myData.get(row))) return;
    myData.remove(row);
    ((AbstractTableModel)myTable.getModel()).fireTableDataChanged();
  }

  /** Shows {@code data} instead of the items shown so far. */
  public void setData(@NotNull List<T> data) {
    myData.clear();
    myData.addAll(data);
    ((AbstractTableModel)myTable.getModel()).fireTableDataChanged();
  }

  private final com.intellij.util.ui.StatusText myEmptyText = new com.intellij.util.ui.StatusText();

  public @NotNull com.intellij.util.ui.StatusText getEmptyText() {
    return myEmptyText;
  }
}
