// Stand-in for the host platform's IPopupChooserBuilder: builds a popup choosing one of a list's items (never shown here).
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.function.Consumer;
import javax.swing.ListCellRenderer;

public class IPopupChooserBuilder<T> {
  private final List<? extends T> myItems;
  private ListCellRenderer<? super T> myRenderer;
  private Consumer<? super T> myCallback;

  public IPopupChooserBuilder(@NotNull List<? extends T> items) {
    myItems = items;
  }

  public @NotNull IPopupChooserBuilder<T> setRenderer(@NotNull ListCellRenderer<? super T> renderer) {
    myRenderer = renderer;
    return this;
  }

  public @NotNull IPopupChooserBuilder<T> setItemChosenCallback(@NotNull Consumer<? super T> callback) {
    myCallback = callback;
    return this;
  }

  public @NotNull JBPopup createPopup() {
    return new ListPopup() {
    };
  }
}
