// Stand-in for the host platform's VerticalFlowLayout: lays the components out one under another.
package com.intellij.openapi.ui;

import java.awt.GridLayout;

public class VerticalFlowLayout extends GridLayout {
  public VerticalFlowLayout() {
    super(0, 1);
  }
}
