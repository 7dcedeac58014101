// Stand-in for the host platform's SimpleTextAttributes: the style of a fragment of coloured text.
package com.intellij.ui;

import org.jetbrains.annotations.Nullable;

import java.awt.Color;

public class SimpleTextAttributes {
  public static final int STYLE_PLAIN = 0;
  public static final int STYLE_BOLD = 1;
  public static final int STYLE_ITALIC = 2;
  public static final int STYLE_SEARCH_MATCH = 256;

  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
  public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, null);
  public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
  public static final SimpleTextAttributes GRAYED_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, Color.GRAY);
  public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.RED);

  private final int style;
  private final @Nullable Color foreground;
  private final @Nullable Color background;

  public SimpleTextAttributes(int style, @Nullable Color foreground) {
    this(null, foreground, null, style);
  }

  /**
   * The wave colour is dropped in this stub; the platform's class keeps it for wave, underline and
   * strikeout effects.
   */
  public SimpleTextAttributes(@Nullable Color background, @Nullable Color foreground, @Nullable Color waveColor, int style) {
    this.style = style;
    this.foreground = foreground;
    this.background = background;
  }

  public int getStyle() {
    return style;
  }

  public @Nullable Color getFgColor() {
    return foreground;
  }

  public @Nullable Color getBgColor() {
    return background;
  }

  public static final int STYLE_SMALLER = 1 << 7;
  public static final SimpleTextAttributes LINK_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.BLUE);

  /** These attributes with what is given changed; a null colour keeps this one's. */
  public @org.jetbrains.annotations.NotNull SimpleTextAttributes derive(int style, @Nullable Color foreground, @Nullable Color background, @Nullable Color waveColor) {
    return new SimpleTextAttributes(background != null ? background : this.background, foreground != null ? foreground : this.foreground,
                                    waveColor, style == -1 ? this.style : style);
  }

  public static final int STYLE_SMALL = 64;
  public static final SimpleTextAttributes GRAYED_SMALL_ATTRIBUTES = new SimpleTextAttributes(STYLE_SMALL, Color.GRAY);

  /** The editor text attributes of these: the same colours. */
  public @org.jetbrains.annotations.NotNull com.intellij.openapi.editor.markup.TextAttributes toTextAttributes() {
    // Only the colours are copied here; the platform's version also sets the font type and the
    // effect from the style bits.
    com.intellij.openapi.editor.markup.TextAttributes attributes = new com.intellij.openapi.editor.markup.TextAttributes();
    attributes.setForegroundColor(foreground);
    attributes.setBackgroundColor(background);
    return attributes;
  }

  public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
}
