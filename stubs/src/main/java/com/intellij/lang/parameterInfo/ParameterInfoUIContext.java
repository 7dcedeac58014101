// Stand-in for the host platform's ParameterInfoUIContext: one row of a parameter-info popup.
package com.intellij.lang.parameterInfo;

import org.jetbrains.annotations.NotNull;

public interface ParameterInfoUIContext {
  int getCurrentParameterIndex();

  /** Shows the text with the given range highlighted; returns the text shown. */
  String setupUIComponentPresentation(@NotNull String text, int highlightStartOffset, int highlightEndOffset,
                                      boolean isDisabled, boolean strikeout, boolean isDisabledBeforeHighlight,
                                      java.awt.Color background);
}
