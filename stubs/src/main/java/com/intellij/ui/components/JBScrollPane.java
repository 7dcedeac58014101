// Stand-in for the host platform's JBScrollPane (a plain Swing scroll pane).
package com.intellij.ui.components;

import javax.swing.JScrollPane;
import java.awt.Component;

public class JBScrollPane extends JScrollPane {
  public JBScrollPane() {
  }

  public JBScrollPane(Component view) {
    super(view);
  }

  public JBScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
    super(view, vsbPolicy, hsbPolicy);
  }

  public JBScrollPane(int vsbPolicy, int hsbPolicy) {
    super(vsbPolicy, hsbPolicy);
  }

  /** The scroll pane the component is shown in, if any. */
  public static @org.jetbrains.annotations.Nullable JScrollPane findScrollPane(@org.jetbrains.annotations.Nullable java.awt.Component component) {
    return component == null ? null : (JScrollPane)javax.swing.SwingUtilities.getAncestorOfClass(JScrollPane.class, component);
  }
}
