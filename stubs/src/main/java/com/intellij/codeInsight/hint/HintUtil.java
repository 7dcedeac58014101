// Stand-in for the host platform's HintUtil: the labels and colours of editor hints.
package com.intellij.codeInsight.hint;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JLabel;
import java.awt.Color;

public final class HintUtil {
  private static final Color ERROR_COLOR = new Color(0xF5, 0xE6, 0xE7);

  public static @NotNull JComponent createErrorLabel(@NotNull String text) {
    JLabel label = new JLabel(text);
    label.setOpaque(true);
    label.setBackground(ERROR_COLOR);
    return label;
  }

  public static @NotNull Color getErrorColor() {
    return ERROR_COLOR;
  }

  private HintUtil() {
  }
}
