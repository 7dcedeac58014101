// Stand-in for the host platform's PopupChooserBuilder: builds a popup choosing from a list (never shown here).
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JList;

public class PopupChooserBuilder<T> {
  private final JList<T> myList;
  private String myTitle;
  private Runnable myItemChosenCallback;

  public PopupChooserBuilder(@NotNull JList<T> list) {
    myList = list;
  }

  public @NotNull PopupChooserBuilder<T> setTitle(@Nullable String title) {
    myTitle = title;
    return this;
  }

  public @NotNull PopupChooserBuilder<T> setItemChoosenCallback(@NotNull Runnable runnable) {
    myItemChosenCallback = runnable;
    return this;
  }

  public @NotNull ListPopup createPopup() {
    return new ListPopup() {
    };
  }
}
