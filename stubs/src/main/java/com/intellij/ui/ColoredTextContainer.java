// Stand-in for the host platform's ColoredTextContainer: something text fragments with attributes are appended to.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

public interface ColoredTextContainer {
  void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes);

  /** Sets the icon shown before the text; nothing shows it by default. */
  default void setIcon(@org.jetbrains.annotations.Nullable javax.swing.Icon icon) {
  }
}
