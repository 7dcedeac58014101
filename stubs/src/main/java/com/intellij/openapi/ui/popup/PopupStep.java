// Stand-in for the host platform's PopupStep: one step of a popup, told what the user chose.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.Nullable;

public interface PopupStep<T> {
  PopupStep FINAL_CHOICE = null;

  @Nullable String getTitle();

  /** Runs the choice; the next step to show, or FINAL_CHOICE to close the popup. */
  @Nullable PopupStep<?> onChosen(T selectedValue, boolean finalChoice);
}
