// Stand-in for the host platform's ImageUtil: images made for a graphics context.
package com.intellij.util.ui;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

public final class ImageUtil {
  private ImageUtil() {
  }

  public static BufferedImage createImage(Graphics g, int width, int height, int type) {
    return new BufferedImage(Math.max(width, 1), Math.max(height, 1), type);
  }
}
