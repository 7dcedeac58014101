// Stand-in for the host platform's EmptyIcon: an icon of a size that paints nothing.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public final class EmptyIcon implements Icon {
  public static final Icon ICON_16 = new EmptyIcon(16, 16);

  private final int width;
  private final int height;

  /**
   * Sizes stay as given here; the platform's EmptyIcon scales them for the screen.
   */
  private EmptyIcon(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public static @NotNull EmptyIcon create(int width, int height) {
    return new EmptyIcon(width, height);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    return height;
  }

  public static @NotNull EmptyIcon create(int size) {
    return create(size, size);
  }
}
