// Stand-in for the host platform's TableView: a table over a ListTableModel that hands back the selected row items.
package com.intellij.ui.table;

import com.intellij.util.ui.ListTableModel;
import org.jetbrains.annotations.NotNull;

import javax.swing.JTable;
import java.util.ArrayList;
import java.util.List;

public class TableView<Item> extends JTable {
  public TableView(@NotNull ListTableModel<Item> model) {
    super(model);
  }

  @SuppressWarnings("unchecked")
  public @NotNull ListTableModel<Item> getListTableModel() {
    return (ListTableModel<Item>)getModel();
  }

  public @NotNull List<Item> getSelectedObjects() {
    List<Item> result = new ArrayList<>();
    for (int row : getSelectedRows()) {
      result.add(getListTableModel().getItem(convertRowIndexToModel(row)));
    }
    return result;
  }
}
