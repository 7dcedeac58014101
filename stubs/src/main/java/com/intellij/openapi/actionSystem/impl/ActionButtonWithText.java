// Stand-in for the host platform's ActionButtonWithText: a toolbar button that shows its action's text beside the icon.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import org.jetbrains.annotations.NotNull;

import java.awt.Dimension;

public class ActionButtonWithText extends ActionButton {
  public ActionButtonWithText(@NotNull AnAction action, @NotNull Presentation presentation, @NotNull String place, @NotNull Dimension minimumSize) {
    super(action, presentation, place, minimumSize);
  }

  private int myHorizontalTextPosition = javax.swing.SwingConstants.TRAILING;

  /** The space around the icon and text. */
  public java.awt.Insets getMargins() {
    return new java.awt.Insets(0, 0, 0, 0);
  }

  /** The gap between the icon and the text. */
  public int iconTextSpace() {
    return 0;
  }

  public void setHorizontalTextPosition(int position) {
    myHorizontalTextPosition = position;
  }

  public int getHorizontalTextPosition() {
    return myHorizontalTextPosition;
  }
}
