// Stand-in for the host platform's JBFont: the UI fonts, derived the usual ways.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import java.awt.Font;

public class JBFont extends Font {
  private JBFont(@NotNull Font font) {
    super(font);
  }

  /** The font as a UI font. */
  public static @NotNull JBFont create(@NotNull Font font) {
    return new JBFont(font);
  }

  public static @NotNull JBFont label() {
    return new JBFont(new Font(Font.DIALOG, Font.PLAIN, 13));
  }

  public @NotNull JBFont asBold() {
    return new JBFont(deriveFont(Font.BOLD));
  }

  public @NotNull JBFont asPlain() {
    return new JBFont(deriveFont(Font.PLAIN));
  }

  @Override
  public @NotNull JBFont deriveFont(float size) {
    return new JBFont(super.deriveFont(size));
  }
}
