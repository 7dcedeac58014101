// Stand-in for the host platform's JBSwingUtilities: graphics set up for a component.
package com.intellij.util.ui;

import javax.swing.JComponent;
import java.awt.Graphics2D;

public final class JBSwingUtilities {
  private JBSwingUtilities() {
  }

  /** The graphics as given: no global transform is applied here. */
  public static Graphics2D runGlobalCGTransform(JComponent c, Graphics2D g) {
    return g;
  }
}
