// Stand-in for the host platform's UISettings: the appearance settings; text is drawn antialiased.
package com.intellij.ide.ui;

import org.jetbrains.annotations.Nullable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class UISettings {
  private static final UISettings INSTANCE = new UISettings();
  private boolean myHideToolStripes;
  private boolean myShowNewMainToolbar = true;

  public static @org.jetbrains.annotations.NotNull UISettings getInstance() {
    return INSTANCE;
  }

  public boolean getHideToolStripes() {
    return myHideToolStripes;
  }

  public void setHideToolStripes(boolean hideToolStripes) {
    myHideToolStripes = hideToolStripes;
  }

  public boolean getShowNewMainToolbar() {
    return myShowNewMainToolbar;
  }

  public void setShowNewMainToolbar(boolean showNewMainToolbar) {
    myShowNewMainToolbar = showNewMainToolbar;
  }

  /** Tells the IDE's windows that the settings changed; there are none here. */
  public void fireUISettingsChanged() {
  }

  public static void setupAntialiasing(@Nullable Graphics g) {
    if (g instanceof Graphics2D g2) {
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
  }
}
