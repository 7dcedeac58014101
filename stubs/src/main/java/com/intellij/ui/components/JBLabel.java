// Stand-in for the host platform's JBLabel: a Swing label.
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JBLabel extends JLabel {
  public JBLabel() {
  }

  public JBLabel(String text) {
    super(text);
  }

  public JBLabel(Icon icon) {
    super(icon);
  }

  public JBLabel(String text, com.intellij.util.ui.UIUtil.ComponentStyle componentStyle) {
    super(text);
  }

  public JBLabel setFontColor(com.intellij.util.ui.UIUtil.FontColor fontColor) {
    return this;
  }

  public JBLabel(@org.jetbrains.annotations.NotNull com.intellij.util.ui.UIUtil.ComponentStyle componentStyle) {
    this("", componentStyle);
  }
}
