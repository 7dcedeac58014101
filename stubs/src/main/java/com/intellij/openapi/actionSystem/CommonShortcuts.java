// Stand-in for the host platform's CommonShortcuts: the shortcuts shared by common actions.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

import javax.swing.KeyStroke;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

public final class CommonShortcuts {
  private CommonShortcuts() {
  }

  /** The duplicate shortcut: the menu modifier with D. */
  public static @NotNull ShortcutSet getDuplicate() {
    KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_D, java.awt.GraphicsEnvironment.isHeadless()
                                                                ? KeyEvent.CTRL_DOWN_MASK
                                                                : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    return () -> new KeyStroke[]{keyStroke};
  }

  private static @NotNull ShortcutSet menuShortcut(int keyCode) {
    int mask = java.awt.GraphicsEnvironment.isHeadless() ? KeyEvent.CTRL_DOWN_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    return new CustomShortcutSet(KeyStroke.getKeyStroke(keyCode, mask));
  }

  /** The shortcut of adding an item in a dialog's list: Alt+Insert. */
  public static @NotNull ShortcutSet getNewForDialogs() {
    return new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.ALT_DOWN_MASK));
  }

  public static @NotNull ShortcutSet getCopy() {
    return menuShortcut(KeyEvent.VK_C);
  }

  public static @NotNull ShortcutSet getDelete() {
    return new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
  }
}
