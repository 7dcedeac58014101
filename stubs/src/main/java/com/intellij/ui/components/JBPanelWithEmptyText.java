// Stand-in for the host platform's JBPanelWithEmptyText: a panel that shows a text while it is empty.
package com.intellij.ui.components;

import org.jetbrains.annotations.NotNull;

import javax.swing.JPanel;

public class JBPanelWithEmptyText extends JPanel {
  private final com.intellij.util.ui.StatusText emptyText = new com.intellij.util.ui.StatusText();

  public @NotNull JBPanelWithEmptyText withEmptyText(@NotNull String text) {
    emptyText.setText(text);
    return this;
  }

  public @NotNull com.intellij.util.ui.StatusText getEmptyText() {
    return emptyText;
  }
}
