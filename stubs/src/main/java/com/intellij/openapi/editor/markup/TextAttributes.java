// Stand-in for the host platform's TextAttributes: how a text is drawn.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

public class TextAttributes {
  private Color foregroundColor;
  private int fontType;

  public Color getForegroundColor() {
    return foregroundColor;
  }

  public void setForegroundColor(Color foregroundColor) {
    this.foregroundColor = foregroundColor;
  }

  public int getFontType() {
    return fontType;
  }

  public void setFontType(int fontType) {
    this.fontType = fontType;
  }
}
