// Stand-in for the host platform's JBUI: UI sizes (not scaled here) and borders.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.border.Border;

public final class JBUI {
  private JBUI() {
  }

  /**
   * Returns the size as given, where the platform's JBUI multiplies it by the UI scale; every
   * insets, border and size helper below inherits this.
   */
  public static int scale(int size) {
    return size;
  }

  public static float scale(float size) {
    return size;
  }

  public static final class Borders {
    private Borders() {
    }

    public static @NotNull JBEmptyBorder empty() {
      return new JBEmptyBorder(0);
    }

    public static @NotNull JBEmptyBorder empty(int offset) {
      return new JBEmptyBorder(offset);
    }

    public static @NotNull JBEmptyBorder empty(int topAndBottom, int leftAndRight) {
      return new JBEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
    }

    public static @NotNull JBEmptyBorder empty(int top, int left, int bottom, int right) {
      return new JBEmptyBorder(top, left, bottom, right);
    }

    public static @NotNull Border emptyLeft(int offset) {
      return new JBEmptyBorder(0, offset, 0, 0);
    }
  }

  public static final class Fonts {
    private Fonts() {
    }

    public static @NotNull java.awt.Font smallFont() {
      java.awt.Font font = javax.swing.UIManager.getFont("Label.font");
      return font == null ? new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 11) : font.deriveFont(font.getSize2D() - 2);
    }

    public static @NotNull JBFont label(float size) {
      return JBFont.label().deriveFont(size);
    }
  }

  public static @NotNull java.awt.Insets insets(int top, int left, int bottom, int right) {
    return new java.awt.Insets(scale(top), scale(left), scale(bottom), scale(right));
  }

  public static @NotNull java.awt.Insets insets(int topBottom, int leftRight) {
    return insets(topBottom, leftRight, topBottom, leftRight);
  }

  public static @NotNull java.awt.Insets insets(int all) {
    return insets(all, all, all, all);
  }

  public static @NotNull java.awt.Insets insetsBottom(int bottom) {
    return insets(0, 0, bottom, 0);
  }

  public static @NotNull java.awt.Insets insetsLeft(int left) {
    return insets(0, left, 0, 0);
  }

  public static @NotNull java.awt.Insets emptyInsets() {
    return new java.awt.Insets(0, 0, 0, 0);
  }

  /** The icon at the screen's scale; the stand-in draws at scale 1, so the icon is returned as it is. */
  public static <T extends javax.swing.Icon> @org.jetbrains.annotations.NotNull T scale(@org.jetbrains.annotations.NotNull T icon) {
    return icon;
  }

  /**
   * Fixed values here, whereas the platform's CurrentTheme looks its colors up in the active
   * theme.
   */
  public static final class CurrentTheme {
    public static final class ContextHelp {
      public static final java.awt.Color FOREGROUND = java.awt.Color.GRAY;
    }

    public static final class RunWidget {
      public static final java.awt.Color ICON_COLOR = java.awt.Color.WHITE;
    }

    public static final class StatusBar {
      public static final class Widget {
        public static @NotNull Border border() {
          return Borders.empty(0, 6);
        }
      }
    }
  }

  public static @NotNull java.awt.Dimension size(int width, int height) {
    return new java.awt.Dimension(width, height);
  }

  public static @org.jetbrains.annotations.NotNull java.awt.Dimension emptySize() {
    return new java.awt.Dimension(0, 0);
  }
}
