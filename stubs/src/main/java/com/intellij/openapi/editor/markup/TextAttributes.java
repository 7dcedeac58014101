// Stand-in for the host platform's TextAttributes: how a text is drawn.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

/**
 * Colours and font type of text; this stub's clone drops the error-stripe colour, which the
 * platform's copies.
 */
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

  private Color backgroundColor;

  public Color getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  @Override
  public TextAttributes clone() {
    TextAttributes copy = new TextAttributes();
    copy.foregroundColor = foregroundColor;
    copy.backgroundColor = backgroundColor;
    copy.fontType = fontType;
    return copy;
  }

  private Color errorStripeColor;

  public Color getErrorStripeColor() {
    return errorStripeColor;
  }

  public void setErrorStripeColor(Color errorStripeColor) {
    this.errorStripeColor = errorStripeColor;
  }
}
