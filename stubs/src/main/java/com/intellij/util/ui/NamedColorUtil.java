// Stand-in for the host platform's NamedColorUtil: colours of the current UI theme by name.
package com.intellij.util.ui;

import com.intellij.ui.JBColor;
import org.jetbrains.annotations.NotNull;

import java.awt.Color;

public final class NamedColorUtil {
  private NamedColorUtil() {
  }

  public static @NotNull Color getErrorForeground() {
    return JBColor.RED;
  }
}
