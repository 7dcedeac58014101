// Stand-in for the host platform's forms runtime Spacer: an empty component that takes up the free space of a layout.
package com.intellij.uiDesigner.core;

import javax.swing.JComponent;
import java.awt.Dimension;

public class Spacer extends JComponent {
  @Override
  public Dimension getMinimumSize() {
    return new Dimension(0, 0);
  }

  @Override
  public Dimension getPreferredSize() {
    return getMinimumSize();
  }
}
