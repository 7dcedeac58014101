// Stand-in for the host platform's StartupUiUtil: drawing images.
package com.intellij.util.ui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

public final class StartupUiUtil {
  private StartupUiUtil() {
  }

  public static void drawImage(Graphics g, Image image, int x, int y, ImageObserver observer) {
    g.drawImage(image, x, y, observer);
  }
}
