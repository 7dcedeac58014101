// Stand-in for the host platform's CustomLineBorder: a line border of its own width on each side.
package com.intellij.ui.border;

import javax.swing.border.MatteBorder;
import java.awt.Color;

public class CustomLineBorder extends MatteBorder {
  public CustomLineBorder(int top, int left, int bottom, int right) {
    super(top, left, bottom, right, Color.GRAY);
  }

  public CustomLineBorder(Color color, int top, int left, int bottom, int right) {
    super(top, left, bottom, right, color);
  }
}
