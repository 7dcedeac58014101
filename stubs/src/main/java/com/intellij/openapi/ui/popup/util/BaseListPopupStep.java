// Stand-in for the host platform's BaseListPopupStep: a list step over the given values, shown by their toString.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public class BaseListPopupStep<T> implements ListPopupStep<T> {
  private final @Nullable String myTitle;
  private final @NotNull List<T> myValues;

  public BaseListPopupStep(@Nullable String title, @NotNull List<? extends T> values) {
    myTitle = title;
    myValues = new ArrayList<>(values);
  }

  @Override
  public @Nullable String getTitle() {
    return myTitle;
  }

  @Override
  public @NotNull List<T> getValues() {
    return myValues;
  }

  @Override
  public @NotNull String getTextFor(T value) {
    return String.valueOf(value);
  }

  @Override
  public @Nullable Icon getIconFor(T value) {
    // Always null here, while the platform's step can return icons given alongside the values.
    return null;
  }

  @Override
  public @Nullable PopupStep<?> onChosen(T selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }
}
