// Stand-in for the host platform's IdeBackgroundUtil: the IDE's background colors.
package com.intellij.openapi.wm.impl;

import org.jetbrains.annotations.NotNull;

import java.awt.Color;

public final class IdeBackgroundUtil {
  private IdeBackgroundUtil() {
  }

  /** The look and feel's panel background, white when it has none. */
  public static @NotNull Color getIdeBackgroundColor() {
    Color color = javax.swing.UIManager.getColor("Panel.background");
    return color == null ? Color.WHITE : color;
  }
}
