// Stand-in for the host platform's JBEmptyBorder: an empty border (sizes are not scaled here).
package com.intellij.util.ui;

import javax.swing.border.EmptyBorder;
import java.awt.Insets;

public class JBEmptyBorder extends EmptyBorder {
  public JBEmptyBorder(int top, int left, int bottom, int right) {
    super(top, left, bottom, right);
  }

  public JBEmptyBorder(int offset) {
    this(offset, offset, offset, offset);
  }

  public JBEmptyBorder(Insets insets) {
    super(insets);
  }
}
