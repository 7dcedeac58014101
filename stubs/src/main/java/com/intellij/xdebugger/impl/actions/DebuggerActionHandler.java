// Stand-in for the host platform's DebuggerActionHandler: what a debugger action does for a project.
package com.intellij.xdebugger.impl.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DebuggerActionHandler {
  public abstract void perform(@NotNull Project project, @NotNull AnActionEvent event);

  public abstract boolean isEnabled(@NotNull Project project, @NotNull AnActionEvent event);

  public boolean isHidden(@NotNull Project project, @Nullable AnActionEvent event) {
    return false;
  }
}
