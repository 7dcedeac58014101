// Stand-in for the host platform's JBPanelWithEmptyText: a panel that shows a text while it is empty.
package com.intellij.ui.components;

import org.jetbrains.annotations.NotNull;

import javax.swing.JPanel;

public class JBPanelWithEmptyText extends JPanel {
  private String emptyText = "";

  public @NotNull JBPanelWithEmptyText withEmptyText(@NotNull String text) {
    emptyText = text;
    return this;
  }

  public @NotNull String getEmptyText() {
    return emptyText;
  }
}
