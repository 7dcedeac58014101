// Stand-in for pty4j's WinSize: a terminal size in columns and rows.
package com.pty4j;

public final class WinSize {
  private final int myColumns;
  private final int myRows;

  public WinSize(int columns, int rows) {
    myColumns = columns;
    myRows = rows;
  }

  public int getColumns() {
    return myColumns;
  }

  public int getRows() {
    return myRows;
  }
}
