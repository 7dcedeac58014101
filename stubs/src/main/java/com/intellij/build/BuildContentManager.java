// Stand-in for the host platform's BuildContentManager: the project's Build tool window.
package com.intellij.build;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.impl.ToolWindowImpl;
import org.jetbrains.annotations.NotNull;

public class BuildContentManager {
  public static final String TOOL_WINDOW_ID = "Build";

  private final Project myProject;

  public BuildContentManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull BuildContentManager getInstance(@NotNull Project project) {
    // Each call builds a new manager here, unlike the platform, which returns the project's one
    // service instance.
    return new BuildContentManager(project);
  }

  public @NotNull ToolWindow getOrCreateToolWindow() {
    ToolWindowManager manager = ToolWindowManager.getInstance(myProject);
    ToolWindow toolWindow = manager.getToolWindow(TOOL_WINDOW_ID);
    if (toolWindow == null) {
      toolWindow = new ToolWindowImpl(TOOL_WINDOW_ID);
      manager.registerToolWindow(toolWindow);
    }
    return toolWindow;
  }
}
