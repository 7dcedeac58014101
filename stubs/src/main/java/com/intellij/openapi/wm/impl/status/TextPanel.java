// Stand-in for the host platform's TextPanel: the status bar's panel showing a line of text (with an icon and arrows).
package com.intellij.openapi.wm.impl.status;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JPanel;

public class TextPanel extends JPanel {
  private @Nullable String myText;

  public @Nullable String getText() {
    return myText;
  }

  public void setText(@Nullable String text) {
    myText = text;
  }

  public static class WithIconAndArrows extends TextPanel {
    private @Nullable Icon myIcon;

    public @Nullable Icon getIcon() {
      return myIcon;
    }

    public void setIcon(@Nullable Icon icon) {
      myIcon = icon;
    }
  }
}
