// Stand-in for the host platform's NonFocusableCheckBox: a check box that takes no keyboard focus.
package com.intellij.ui;

import javax.swing.JCheckBox;

public class NonFocusableCheckBox extends JCheckBox {
  public NonFocusableCheckBox(String text) {
    super(text);
    setFocusable(false);
  }

  public NonFocusableCheckBox() {
    this(null);
  }
}
