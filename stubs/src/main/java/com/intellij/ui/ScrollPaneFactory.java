// Stand-in for the host platform's ScrollPaneFactory: makes scroll panes.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JScrollPane;
import java.awt.Component;

/**
 * Makes plain JScrollPane objects here, where the platform makes JBScrollPane.
 */
public final class ScrollPaneFactory {
  private ScrollPaneFactory() {
  }

  public static @NotNull JScrollPane createScrollPane(Component view) {
    return new JScrollPane(view);
  }

  public static @NotNull JScrollPane createScrollPane(Component view, boolean withoutBorder) {
    JScrollPane pane = new JScrollPane(view);
    if (withoutBorder) pane.setBorder(null);
    return pane;
  }

  public static @NotNull JScrollPane createScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
    return new JScrollPane(view, vsbPolicy, hsbPolicy);
  }
}
