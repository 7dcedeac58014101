// Stand-in for the host platform's NewErrorTreeViewPanel: the panel of an error tree view; here only the text prefixes it puts before a message.
package com.intellij.ide.errorTreeView;

import org.jetbrains.annotations.NotNull;

public class NewErrorTreeViewPanel {
  public static @NotNull String createExportPrefix(int line) {
    return line < 0 ? "" : "line " + line;
  }

  public static @NotNull String createRendererPrefix(int line, int column) {
    if (line < 0) return "";
    if (column < 0) return "(" + line + ")";
    return "(" + line + ", " + column + ")";
  }
}
