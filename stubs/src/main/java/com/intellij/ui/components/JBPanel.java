// Stand-in for the host platform's JBPanel: a Swing panel.
package com.intellij.ui.components;

import javax.swing.JPanel;
import java.awt.LayoutManager;

public class JBPanel<T extends JBPanel> extends JPanel {
  public JBPanel() {
    super();
  }

  public JBPanel(LayoutManager layout) {
    super(layout);
  }

  @SuppressWarnings("unchecked")
  public T withBorder(javax.swing.border.Border border) {
    setBorder(border);
    return (T)this;
  }

  @SuppressWarnings("unchecked")
  public T andTransparent() {
    setOpaque(false);
    return (T)this;
  }
}
