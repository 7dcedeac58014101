// Stand-in for the host platform's CenteredIcon: another icon painted in the middle of a given box.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public class CenteredIcon implements Icon {
  private final Icon icon;
  private final int width;
  private final int height;

  public CenteredIcon(@NotNull Icon icon, int width, int height, boolean centerByRealSize) {
    this.icon = icon;
    this.width = width;
    this.height = height;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    icon.paintIcon(c, g, x + (width - icon.getIconWidth()) / 2, y + (height - icon.getIconHeight()) / 2);
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    return height;
  }
}
