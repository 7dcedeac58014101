// Stand-in for the host platform's RenderingUtil: the colours a cell renderer uses in a table.
package com.intellij.ui.render;

import org.jetbrains.annotations.NotNull;

import javax.swing.JTable;
import java.awt.Color;

public final class RenderingUtil {
  private RenderingUtil() {
  }

  public static @NotNull Color getForeground(@NotNull JTable table, boolean selected) {
    return selected ? table.getSelectionForeground() : table.getForeground();
  }

  public static @NotNull Color getBackground(@NotNull JTable table, boolean selected) {
    return selected ? table.getSelectionBackground() : table.getBackground();
  }
}
