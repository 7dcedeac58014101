// Stand-in for the host platform's ColoredTableCellRenderer: a table cell renderer made of coloured
// text fragments.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;

public abstract class ColoredTableCellRenderer extends SimpleColoredComponent implements TableCellRenderer {
  @Override
  public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // Only clears and customizes; the platform's renderer also applies the table's selection
    // colours.
    clear();
    customizeCellRenderer(table, value, isSelected, hasFocus, row, column);
    return this;
  }

  protected abstract void customizeCellRenderer(@NotNull JTable table, @Nullable Object value, boolean selected, boolean hasFocus,
                                                int row, int column);
}
