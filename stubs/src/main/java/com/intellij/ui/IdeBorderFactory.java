// Stand-in for the host platform's IdeBorderFactory: borders of settings blocks.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Factory of Swing borders for settings blocks.
 */
public final class IdeBorderFactory {
  public static @NotNull Border createTitledBorder(@NotNull String title) {
    return BorderFactory.createTitledBorder(title);
  }

  /** A line on the given sides (SideBorder constants). */
  public static @NotNull Border createBorder(int borders) {
    return javax.swing.BorderFactory.createMatteBorder((borders & SideBorder.TOP) != 0 ? 1 : 0, (borders & SideBorder.LEFT) != 0 ? 1 : 0,
                                                       (borders & SideBorder.BOTTOM) != 0 ? 1 : 0, (borders & SideBorder.RIGHT) != 0 ? 1 : 0,
                                                       java.awt.Color.GRAY);
  }

  public static final class PlainSmallWithIndent {
    public static @NotNull javax.swing.border.TitledBorder createTitledBorder(javax.swing.border.Border border, String title, int titleJustification,
                                                                           int titlePosition, java.awt.Font titleFont, java.awt.Color titleColor) {
      return BorderFactory.createTitledBorder(border, title, titleJustification, titlePosition, titleFont, titleColor);
    }
  }

  /** A line on all sides. */
  public static @NotNull Border createBorder() {
    return createBorder(SideBorder.ALL);
  }

  /**
   * hasIndent is ignored in this stub; the platform indents the content under the title.
   */
  public static @NotNull Border createTitledBorder(@NotNull String title, boolean hasIndent) {
    return createTitledBorder(title);
  }
}
