// Stand-in for the host platform's ListUtil: helpers for Swing lists.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JList;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

public final class ListUtil {
  private ListUtil() {
  }

  /** Selects the row under the mouse as it moves over the list. */
  public static void installAutoSelectOnMouseMove(@NotNull JList<?> list) {
    list.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        int index = list.locationToIndex(e.getPoint());
        if (index >= 0 && index != list.getSelectedIndex()) list.setSelectedIndex(index);
      }
    });
  }
}
