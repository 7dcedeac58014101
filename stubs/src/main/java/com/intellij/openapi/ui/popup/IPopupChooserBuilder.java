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

  /**
   * The popup made here has no list step, so showing it lists nothing and never calls the chosen
   * callbacks, unlike the platform's chooser, which lists the items and reports the choice.
   */
  public @NotNull JBPopup createPopup() {
    return new ListPopup() {
    };
  }

  private final List<Object> myShownItems = new java.util.ArrayList<>();
  private String myTitle;
  private java.util.function.Consumer<? super java.util.Set<? extends T>> myItemsCallback;
  private com.intellij.openapi.util.Computable<Boolean> myCancelCallback;

  public @NotNull IPopupChooserBuilder<T> setTitle(@NotNull String title) {
    myTitle = title;
    return this;
  }

  /**
   * This setter, setResizable and setFont ignore their argument here, unlike the platform.
   */
  public @NotNull IPopupChooserBuilder<T> setMovable(boolean movable) {
    return this;
  }

  public @NotNull IPopupChooserBuilder<T> setResizable(boolean resizable) {
    return this;
  }

  public @NotNull IPopupChooserBuilder<T> setFont(@NotNull java.awt.Font font) {
    return this;
  }

  /** Lets the list be refreshed while it is shown (see getBackgroundUpdater). */
  public @NotNull IPopupChooserBuilder<T> withHintUpdateSupply() {
    return this;
  }

  public @NotNull IPopupChooserBuilder<T> setItemsChosenCallback(@NotNull java.util.function.Consumer<? super java.util.Set<? extends T>> callback) {
    myItemsCallback = callback;
    return this;
  }

  public @NotNull IPopupChooserBuilder<T> setCancelCallback(@NotNull com.intellij.openapi.util.Computable<Boolean> callback) {
    myCancelCallback = callback;
    return this;
  }

  /** Replaces the items the chooser shows. */
  public @NotNull com.intellij.openapi.ui.ListComponentUpdater getBackgroundUpdater() {
    return new com.intellij.openapi.ui.ListComponentUpdater() {
      @Override
      public void replaceModel(@NotNull List<?> data) {
        myShownItems.clear();
        myShownItems.addAll(data);
      }

      @Override
      public void paintBusy(boolean paintBusy) {
      }
    };
  }
}
