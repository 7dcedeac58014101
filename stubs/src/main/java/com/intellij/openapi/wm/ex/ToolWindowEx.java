// Stand-in for the host platform's ToolWindowEx: a tool window that knows its project.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import org.jetbrains.annotations.NotNull;

public interface ToolWindowEx extends ToolWindow {
  @NotNull Project getProject();

  /** The actions added to the tool window's gear menu. */
  default void setAdditionalGearActions(@org.jetbrains.annotations.Nullable com.intellij.openapi.actionSystem.ActionGroup additionalGearActions) {
  }
}
