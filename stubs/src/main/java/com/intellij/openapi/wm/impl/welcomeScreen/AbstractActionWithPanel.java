// Stand-in for the host platform's AbstractActionWithPanel: a new-project wizard step, an action with its settings panel.
package com.intellij.openapi.wm.impl.welcomeScreen;

import com.intellij.openapi.project.DumbAwareAction;
import org.jetbrains.annotations.NotNull;

import javax.swing.JPanel;

public abstract class AbstractActionWithPanel extends DumbAwareAction {
  public abstract @NotNull JPanel createPanel();
}
