// Stand-in for the host platform's PresentationData: how a project-view node looks (its icon).
package com.intellij.ide.projectView;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class PresentationData {
  private Icon icon;

  public @Nullable Icon getIcon(boolean open) {
    return icon;
  }

  public void setIcon(@Nullable Icon icon) {
    this.icon = icon;
  }
}
