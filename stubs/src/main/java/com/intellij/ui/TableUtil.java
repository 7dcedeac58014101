// Stand-in for the host platform's TableUtil: selection helpers for tables.
package com.intellij.ui;

import javax.swing.JTable;

public final class TableUtil {
  /** Selects exactly these rows. */
  public static void selectRows(JTable table, int[] rows) {
    table.clearSelection();
    for (int row : rows) table.addRowSelectionInterval(row, row);
  }
}
