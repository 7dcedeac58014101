// Stand-in for the host platform's ComboBoxTableRenderer: a table cell that shows its value and edits it by choosing among fixed values.
package com.intellij.openapi.ui;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

public class ComboBoxTableRenderer<T> extends JLabel implements TableCellRenderer, TableCellEditor {
  private final T[] myValues;
  private final EventListenerList myListeners = new EventListenerList();
  private Object myValue;

  public ComboBoxTableRenderer(T[] values) {
    myValues = values;
  }

  public List<T> getValues() {
    return Arrays.asList(myValues);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    setText(value == null ? "" : value.toString());
    return this;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    myValue = value;
    // Editing shows only this same label, unlike the host, which opens a popup list of the values
    // to pick from, so getCellEditorValue gives back the value editing began with.
    return getTableCellRendererComponent(table, value, isSelected, true, row, column);
  }

  @Override
  public Object getCellEditorValue() {
    return myValue;
  }

  @Override
  public boolean isCellEditable(EventObject event) {
    return true;
  }

  @Override
  public boolean shouldSelectCell(EventObject event) {
    return true;
  }

  @Override
  public boolean stopCellEditing() {
    for (CellEditorListener listener : myListeners.getListeners(CellEditorListener.class)) listener.editingStopped(new ChangeEvent(this));
    return true;
  }

  @Override
  public void cancelCellEditing() {
    for (CellEditorListener listener : myListeners.getListeners(CellEditorListener.class)) listener.editingCanceled(new ChangeEvent(this));
  }

  @Override
  public void addCellEditorListener(CellEditorListener listener) {
    myListeners.add(CellEditorListener.class, listener);
  }

  @Override
  public void removeCellEditorListener(CellEditorListener listener) {
    myListeners.remove(CellEditorListener.class, listener);
  }
}
