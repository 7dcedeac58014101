package com.jetbrains.cidr.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;

/**
 * A table panel whose height follows the number of rows of the table, between a least and a most
 * number of rows shown.
 */
public class AutoResizeableTablePanel extends JPanel {
  @NotNull private final JTable myTable;
  @NotNull private final JPanel myActionsPanel;
  private final int myMinRows;
  private final int myMaxRows;

  public AutoResizeableTablePanel(@NotNull JTable table, @NotNull JPanel decoratedTablePanel, @NotNull JPanel actionsPanel,
                                  int minRows, int maxRows) {
    super(new BorderLayout());
    myTable = table;
    myActionsPanel = actionsPanel;
    myMinRows = minRows;
    myMaxRows = maxRows;
    add(decoratedTablePanel, BorderLayout.CENTER);
  }

  /** The rows shown: the table's rows, at least the least and at most the most. */
  public int getVisibleRowCount() {
    return Math.max(myMinRows, Math.min(myMaxRows, myTable.getRowCount()));
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    int header = myTable.getTableHeader() == null ? 0 : myTable.getTableHeader().getPreferredSize().height;
    int height = getVisibleRowCount() * myTable.getRowHeight() + header + myActionsPanel.getPreferredSize().height;
    return new Dimension(size.width, height);
  }
}
