// Stand-in for the host platform's TableSpeedSearch: typing in a table selects the row whose text matches.
package com.intellij.ui;

import com.intellij.util.containers.Convertor;
import org.jetbrains.annotations.NotNull;

import javax.swing.JTable;
import java.util.function.BiFunction;

public class TableSpeedSearch {
  private final JTable myTable;
  private final BiFunction<Object, Object, String> myToString;
  private SpeedSearchComparator myComparator = new SpeedSearchComparator(false, true);

  public TableSpeedSearch(@NotNull JTable table, @NotNull Convertor<Object, String> toStringConvertor) {
    this(table, (value, cell) -> toStringConvertor.convert(value));
  }

  public TableSpeedSearch(@NotNull JTable table, @NotNull BiFunction<Object, Object, String> toStringConvertor) {
    myTable = table;
    myToString = toStringConvertor;
  }

  public void setComparator(@NotNull SpeedSearchComparator comparator) {
    myComparator = comparator;
  }

  public @NotNull SpeedSearchComparator getComparator() {
    return myComparator;
  }

  /** The text of a cell value, as the convertor gives it. */
  protected String getElementText(Object element) {
    return myToString.apply(element, null);
  }

  /** Selects the cell of the element. */
  protected void selectElement(Object element, String selectedText) {
    for (int row = 0; row < myTable.getRowCount(); row++) {
      for (int column = 0; column < myTable.getColumnCount(); column++) {
        if (myTable.getValueAt(row, column) == element) {
          myTable.changeSelection(row, column, false, false);
          return;
        }
      }
    }
  }

  /** The prefix typed into the search; nothing is typed here. */
  public @org.jetbrains.annotations.Nullable String getEnteredPrefix() {
    return null;
  }
}
