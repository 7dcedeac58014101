// Stand-in for the host platform's LayeredIcon: icons painted one over another.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/**
 * Paints every non-null layer at one origin, sized by the largest layer; this stub has no
 * per-layer shifts.
 */
public class LayeredIcon implements Icon {
  private final Icon[] layers;

  public LayeredIcon(@NotNull Icon... layers) {
    this.layers = layers.clone();
  }

  public static @NotNull LayeredIcon layeredIcon(@NotNull Icon @NotNull [] icons) {
    return new LayeredIcon(icons);
  }

  public @NotNull Icon[] getAllLayers() {
    return layers.clone();
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    for (Icon layer : layers) {
      if (layer != null) layer.paintIcon(c, g, x, y);
    }
  }

  @Override
  public int getIconWidth() {
    int width = 0;
    for (Icon layer : layers) if (layer != null) width = Math.max(width, layer.getIconWidth());
    return width;
  }

  @Override
  public int getIconHeight() {
    int height = 0;
    for (Icon layer : layers) if (layer != null) height = Math.max(height, layer.getIconHeight());
    return height;
  }
}
