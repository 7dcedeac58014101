// Stand-in for the host platform's InplaceAddEditRemovePanel: an add/edit/remove table whose cells are edited in place.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public abstract class InplaceAddEditRemovePanel<T> extends AddEditRemovePanel<T> {
  public InplaceAddEditRemovePanel(@NotNull TableModel<T> model, @NotNull List<T> data) {
    super(model, data);
  }

  /** Items are edited in their cells, so editing returns the item itself. */
  @Override
  protected T editItem(T o) {
    return o;
  }
}
