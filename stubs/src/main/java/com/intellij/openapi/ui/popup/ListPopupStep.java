// Stand-in for the host platform's ListPopupStep: a popup step listing values.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.List;

public interface ListPopupStep<T> extends PopupStep<T> {
  @NotNull List<T> getValues();

  @NotNull String getTextFor(T value);

  @Nullable Icon getIconFor(T value);
}
