// Stand-in for the host platform's JBLabel: a Swing label.
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A plain Swing label in this stub: the component style is only stored, and copyable is only a
 * flag, unlike the platform's JBLabel, which restyles and can copy text.
 */
public class JBLabel extends JLabel {
  public JBLabel() {
  }

  public JBLabel(String text) {
    super(text);
  }

  public JBLabel(Icon icon, int horizontalAlignment) {
    super(icon, horizontalAlignment);
  }

  public JBLabel(Icon icon) {
    super(icon);
  }

  private com.intellij.util.ui.UIUtil.ComponentStyle myComponentStyle = com.intellij.util.ui.UIUtil.ComponentStyle.REGULAR;
  private boolean myCopyable;

  public JBLabel(String text, @org.jetbrains.annotations.NotNull com.intellij.util.ui.UIUtil.ComponentStyle componentStyle,
                 @org.jetbrains.annotations.NotNull com.intellij.util.ui.UIUtil.FontColor fontColor) {
    this(text);
    setComponentStyle(componentStyle);
  }

  public void setComponentStyle(@org.jetbrains.annotations.NotNull com.intellij.util.ui.UIUtil.ComponentStyle componentStyle) {
    myComponentStyle = componentStyle;
  }

  public @org.jetbrains.annotations.NotNull com.intellij.util.ui.UIUtil.ComponentStyle getComponentStyle() {
    return myComponentStyle;
  }

  /** Whether the text can be selected and copied. */
  public JBLabel setCopyable(boolean copyable) {
    myCopyable = copyable;
    return this;
  }

  public boolean isCopyable() {
    return myCopyable;
  }

  /**
   * The style argument is dropped here, so getComponentStyle stays REGULAR, unlike the platform's
   * JBLabel, which applies it.
   */
  public JBLabel(String text, com.intellij.util.ui.UIUtil.ComponentStyle componentStyle) {
    super(text);
  }

  /**
   * The font color is ignored in this stub, unlike the platform's JBLabel, which applies it.
   */
  public JBLabel setFontColor(com.intellij.util.ui.UIUtil.FontColor fontColor) {
    return this;
  }

  public JBLabel(@org.jetbrains.annotations.NotNull com.intellij.util.ui.UIUtil.ComponentStyle componentStyle) {
    this("", componentStyle);
  }

  public @org.jetbrains.annotations.NotNull JBLabel withBorder(@org.jetbrains.annotations.Nullable javax.swing.border.Border border) {
    setBorder(border);
    return this;
  }

  public JBLabel(String text, Icon icon, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
  }
}
