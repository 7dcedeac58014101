// Stand-in for the host platform's ScrollingUtil: keyboard moves of a list's selection.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public final class ScrollingUtil {
  private ScrollingUtil() {
  }

  /** Up and Down move the selection one row, keeping it in view. */
  public static void installActions(@NotNull JList<?> list) {
    installMove(list, KeyEvent.VK_UP, -1);
    installMove(list, KeyEvent.VK_DOWN, 1);
  }

  private static void installMove(JList<?> list, int key, int step) {
    String name = "scrollingUtil.move" + step;
    list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, 0), name);
    list.getActionMap().put(name, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int index = list.getSelectedIndex() + step;
        if (index >= 0 && index < list.getModel().getSize()) {
          list.setSelectedIndex(index);
          list.ensureIndexIsVisible(index);
        }
      }
    });
  }
}
