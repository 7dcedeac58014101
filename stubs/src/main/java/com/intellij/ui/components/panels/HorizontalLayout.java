// Stand-in for the host platform's HorizontalLayout: lays components out in one row with the given gap.
package com.intellij.ui.components.panels;

import java.awt.FlowLayout;

public class HorizontalLayout extends FlowLayout {
  public HorizontalLayout(int gap) {
    super(FlowLayout.LEFT, gap, 0);
  }

  /** The constraint that places a component after those already on the left. */
  public static final String LEFT = "LEFT";
}
