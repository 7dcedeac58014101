// Stand-in for the host platform's ListTableModel: a Swing table model over a list of items, one
// ColumnInfo a column.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.List;

public class ListTableModel<Item> extends AbstractTableModel {
  private ColumnInfo<Item, ?>[] columnInfos;
  private List<Item> items;

  public ListTableModel(ColumnInfo<Item, ?> @NotNull ... columnInfos) {
    this(columnInfos, new ArrayList<>());
  }

  public ListTableModel(ColumnInfo<Item, ?> @NotNull [] columnInfos, @NotNull List<Item> items) {
    this.columnInfos = columnInfos;
    this.items = items;
  }

  public ColumnInfo<Item, ?> @NotNull [] getColumnInfos() {
    return columnInfos;
  }

  public void setColumnInfos(ColumnInfo<Item, ?> @NotNull [] columnInfos) {
    this.columnInfos = columnInfos;
    fireTableStructureChanged();
  }

  public @NotNull List<Item> getItems() {
    return items;
  }

  public void setItems(@NotNull List<Item> items) {
    this.items = items;
    fireTableDataChanged();
  }

  public void addRow(Item item) {
    // Copies the list before adding, so the list given to the constructor or setItems stays
    // unchanged; the platform class adds to the list it holds.
    items = new ArrayList<>(items);
    items.add(item);
    fireTableRowsInserted(items.size() - 1, items.size() - 1);
  }

  public Item getItem(int row) {
    return items.get(row);
  }

  @Override
  public int getRowCount() {
    return items.size();
  }

  @Override
  public int getColumnCount() {
    return columnInfos.length;
  }

  @Override
  public String getColumnName(int column) {
    return columnInfos[column].getName();
  }

  @Override
  public Class<?> getColumnClass(int column) {
    return columnInfos[column].getColumnClass();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    return columnInfos[columnIndex].valueOf(items.get(rowIndex));
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    ((ColumnInfo<Item, Object>)columnInfos[columnIndex]).setValue(items.get(rowIndex), aValue);
    fireTableCellUpdated(rowIndex, columnIndex);
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columnInfos[columnIndex].isCellEditable(items.get(rowIndex));
  }

  public void removeRow(int index) {
    // Copies before removing, as addRow does, so earlier lists stay untouched.
    items = new ArrayList<>(items);
    items.remove(index);
    fireTableRowsDeleted(index, index);
  }
}
