// Stand-in for the host platform's UISettings: the appearance settings; text is drawn antialiased.
package com.intellij.ide.ui;

import org.jetbrains.annotations.Nullable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class UISettings {
  public static void setupAntialiasing(@Nullable Graphics g) {
    if (g instanceof Graphics2D g2) {
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
  }
}
