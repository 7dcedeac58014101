// Stand-in for the host platform's TableModelEditor: an editable table of items (one ColumnInfo a column) that is
// reset from a list, edited, and applied back as a list of copies.
package com.intellij.util.ui.table;

import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import java.util.ArrayList;
import java.util.List;

public class TableModelEditor<T> {
  private final ListTableModel<T> model;
  private final ItemEditor<T> itemEditor;
  private final String emptyText;

  public TableModelEditor(ColumnInfo<T, ?> @NotNull [] columns, @NotNull ItemEditor<T> itemEditor, @NotNull String emptyText) {
    this.model = new ListTableModel<>(columns);
    this.itemEditor = itemEditor;
    this.emptyText = emptyText;
  }

  public @NotNull ListTableModel<T> getModel() {
    return model;
  }

  public @NotNull String getEmptyText() {
    return emptyText;
  }

  public @NotNull JComponent createComponent() {
    return new JScrollPane(new JTable(model));
  }

  /** Shows copies of {@code items}. */
  public void reset(@NotNull List<? extends T> items) {
    List<T> copies = new ArrayList<>();
    for (T item : items) copies.add(itemEditor.clone(item, false));
    model.setItems(copies);
  }

  /** The edited items. */
  public @NotNull List<T> apply() {
    return new ArrayList<>(model.getItems());
  }

  public abstract static class EditableColumnInfo<Item, Aspect> extends ColumnInfo<Item, Aspect> {
    public EditableColumnInfo() {
      super("");
    }

    public EditableColumnInfo(@NotNull String name) {
      super(name);
    }

    @Override
    public boolean isCellEditable(Item item) {
      return true;
    }
  }

  /** Makes and copies the items of the table. */
  public interface ItemEditor<T> {
    @NotNull Class<? extends T> getItemClass();

    T clone(@NotNull T item, boolean forInPlaceEditing);
  }
}
