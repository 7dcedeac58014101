// Stand-in for the host platform's TextComponentEmptyText: the grey text an empty text field shows.
package com.intellij.ui.components;

import org.jetbrains.annotations.NotNull;

import javax.swing.text.JTextComponent;

public final class TextComponentEmptyText {
  private TextComponentEmptyText() {
  }

  /** Shows the empty text while the field is empty, also when it has the focus; painting is the host's. */
  public static void setupPlaceholderVisibility(@NotNull JTextComponent editor) {
  }
}
