// Stand-in for the host platform's PanelWithAnchor: a panel whose label column lines up with an anchor component.
package com.intellij.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public interface PanelWithAnchor {
  @Nullable JComponent getAnchor();

  void setAnchor(@Nullable JComponent anchor);
}
