// Stand-in for the host platform's Splitter: two components side by side (or one above the other) with a proportion.
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import java.awt.BorderLayout;

public class Splitter extends JPanel {
  private final JSplitPane mySplitPane;
  private float myProportion = 0.5f;

  public Splitter(boolean vertical) {
    super(new BorderLayout());
    mySplitPane = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
    add(mySplitPane, BorderLayout.CENTER);
  }

  public void setProportion(float proportion) {
    myProportion = proportion;
    mySplitPane.setResizeWeight(proportion);
  }

  public float getProportion() {
    return myProportion;
  }

  public void setFirstComponent(JComponent component) {
    mySplitPane.setLeftComponent(component);
  }

  public void setSecondComponent(JComponent component) {
    mySplitPane.setRightComponent(component);
  }
}
