// Stand-in for the host platform's TreeUtil: helpers for Swing trees.
package com.intellij.util.ui.tree;

import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;

public final class TreeUtil {
  private TreeUtil() {
  }

  public static void expandAll(@NotNull JTree tree) {
    for (int row = 0; row < tree.getRowCount(); row++) {
      tree.expandRow(row);
    }
  }
}
