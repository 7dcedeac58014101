// Stand-in for the host platform's TreeSpeedSearch: typing in a tree selects the first row whose text
// starts with what was typed.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;
import javax.swing.tree.TreePath;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.function.Function;

public class TreeSpeedSearch {
  private final StringBuilder myTyped = new StringBuilder();

  public TreeSpeedSearch(@NotNull JTree tree, boolean canExpand, @NotNull Function<? super TreePath, String> toString) {
    tree.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        if (e.getKeyChar() == KeyEvent.VK_ESCAPE) { myTyped.setLength(0); return; }
        myTyped.append(e.getKeyChar());
        for (int row = 0; row < tree.getRowCount(); row++) {
          TreePath path = tree.getPathForRow(row);
          if (toString.apply(path).startsWith(myTyped.toString())) {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
            return;
          }
        }
      }
    });
  }
}
