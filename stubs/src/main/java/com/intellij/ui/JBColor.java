// Stand-in for the host platform's JBColor: a color with a variant for dark themes; the light theme is in use here.
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
  public static final JBColor RED = new JBColor(Color.RED, Color.RED);
  public static final JBColor BLUE = new JBColor(Color.BLUE, Color.BLUE);
  public static final JBColor GRAY = new JBColor(Color.GRAY, Color.GRAY);
  public static final JBColor LIGHT_GRAY = new JBColor(Color.LIGHT_GRAY, Color.LIGHT_GRAY);
  public static final JBColor BLACK = new JBColor(Color.BLACK, Color.BLACK);
  public static final JBColor WHITE = new JBColor(Color.WHITE, Color.WHITE);

  public JBColor(Color regular, Color dark) {
    super(regular.getRGB(), true);
  }

  public JBColor(int rgb, int darkRgb) {
    super(rgb);
  }

  /** Whether a light theme is in use. */
  public static boolean isBright() {
    return true;
  }

  /** The colour of borders. */
  public static java.awt.Color border() {
    return java.awt.Color.GRAY;
  }

  /** The theme's color of that name; without a theme, the given default. */
  public static @org.jetbrains.annotations.NotNull Color namedColor(@org.jetbrains.annotations.NotNull String propertyName, @org.jetbrains.annotations.NotNull Color defaultColor) {
    return defaultColor;
  }

  public static @org.jetbrains.annotations.NotNull Color foreground() {
    return new JBColor(Color.BLACK, Color.WHITE);
  }
}
