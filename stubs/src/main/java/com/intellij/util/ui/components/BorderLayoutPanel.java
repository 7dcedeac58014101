// Stand-in for the host platform's BorderLayoutPanel: a JPanel with a BorderLayout and fluent adders.
package com.intellij.util.ui.components;

import org.jetbrains.annotations.NotNull;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Component;

public class BorderLayoutPanel extends JPanel {
  public BorderLayoutPanel() {
    super(new BorderLayout());
  }

  public BorderLayoutPanel(int hgap, int vgap) {
    // Gaps stay unscaled pixels here; the platform class scales them for the UI.
    super(new BorderLayout(hgap, vgap));
  }

  public @NotNull BorderLayoutPanel addToCenter(@NotNull Component component) {
    add(component, BorderLayout.CENTER);
    return this;
  }

  public @NotNull BorderLayoutPanel addToRight(@NotNull Component component) {
    add(component, BorderLayout.EAST);
    return this;
  }

  public @NotNull BorderLayoutPanel addToLeft(@NotNull Component component) {
    add(component, BorderLayout.WEST);
    return this;
  }

  public @NotNull BorderLayoutPanel addToTop(@NotNull Component component) {
    add(component, BorderLayout.NORTH);
    return this;
  }

  public @NotNull BorderLayoutPanel addToBottom(@NotNull Component component) {
    add(component, BorderLayout.SOUTH);
    return this;
  }
}
