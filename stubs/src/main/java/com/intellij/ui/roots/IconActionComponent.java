// Stand-in for the host platform's IconActionComponent: an icon that runs an action when clicked.
package com.intellij.ui.roots;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JLabel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class IconActionComponent extends JLabel {
  public IconActionComponent(@NotNull Icon icon, @NotNull Icon rolloverIcon, @Nullable String tooltipText, @NotNull Runnable action) {
    super(icon);
    setToolTipText(tooltipText);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        action.run();
      }
    });
  }
}
