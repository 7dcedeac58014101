// Stand-in for the host platform's IdeBorderFactory: borders of settings blocks.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class IdeBorderFactory {
  public static @NotNull Border createTitledBorder(@NotNull String title) {
    return BorderFactory.createTitledBorder(title);
  }
}
