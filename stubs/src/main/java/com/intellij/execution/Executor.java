// Stand-in for the host platform's Executor: a way to run a profile (run, debug, ...).
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class Executor {
  public abstract @NotNull String getId();

  /**
   * Abstract in the platform's Executor; this stub falls back to the id.
   */
  public @NotNull String getActionName() {
    return getId();
  }

  public @NotNull String getStartActionText() {
    return getActionName();
  }

  public @Nullable String getDescription() {
    return null;
  }

  public String getToolWindowId() {
    return getId();
  }

  public @Nullable Icon getIcon() {
    return null;
  }

  public @Nullable Icon getToolWindowIcon() {
    return getIcon();
  }

  public @Nullable Icon getDisabledIcon() {
    return null;
  }

  public @Nullable String getContextActionId() {
    return null;
  }

  public @Nullable String getHelpId() {
    return null;
  }
}
