// Stand-in for the host platform's TreeTableSpeedSearch: the speed search of a tree table, whose elements are tree paths.
package com.intellij.ui;

import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.util.containers.Convertor;
import org.jetbrains.annotations.NotNull;

import javax.swing.tree.TreePath;

public class TreeTableSpeedSearch {
  private final TreeTable myTable;
  private final Convertor<? super TreePath, String> myToString;

  public TreeTableSpeedSearch(@NotNull TreeTable table, @NotNull Convertor<? super TreePath, String> toStringConvertor) {
    myTable = table;
    myToString = toStringConvertor;
  }

  public @NotNull TreeTable getComponent() {
    return myTable;
  }

  /** The paths of the visible rows. */
  protected Object @NotNull [] getAllElements() {
    Object[] paths = new Object[myTable.getTree().getRowCount()];
    for (int row = 0; row < paths.length; row++) paths[row] = myTable.getTree().getPathForRow(row);
    return paths;
  }

  protected String getElementText(Object element) {
    return myToString.convert((TreePath)element);
  }

  /** Selects the row of the path. */
  protected void selectElement(Object element, String selectedText) {
    int row = myTable.getTree().getRowForPath((TreePath)element);
    if (row >= 0) myTable.changeSelection(row, 0, false, false);
  }
}
