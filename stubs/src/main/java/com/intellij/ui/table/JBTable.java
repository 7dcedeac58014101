// Stand-in for the host platform's JBTable: a Swing table that can hide its header.
package com.intellij.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
  public JBTable() {
  }

  public JBTable(TableModel model) {
    super(model);
  }

  /** Shows or hides the column header. */
  public void setShowColumns(boolean value) {
    if (!value) setTableHeader(null);
  }

  private final com.intellij.util.ui.StatusText myEmptyText = new com.intellij.util.ui.StatusText();

  public @org.jetbrains.annotations.NotNull com.intellij.util.ui.StatusText getEmptyText() {
    return myEmptyText;
  }

  private boolean myPaintBusy;

  /** Marks the table busy (the host paints a spinner over it). */
  public void setPaintBusy(boolean paintBusy) {
    myPaintBusy = paintBusy;
  }
}
