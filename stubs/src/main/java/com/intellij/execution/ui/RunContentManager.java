// Stand-in for the host platform's RunContentManager: the run and debug tabs of a project and the tool windows they are in (none here).
package com.intellij.execution.ui;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class RunContentManager {
  public static @NotNull RunContentManager getInstance(@NotNull Project project) {
    return project.getService(RunContentManager.class);
  }

  public @Nullable ToolWindow getToolWindowByDescriptor(@NotNull RunContentDescriptor descriptor) {
    return null;
  }

  /** The run tab that is selected; none without a run tool window. */
  public @Nullable RunContentDescriptor getSelectedContent() {
    return null;
  }
}
