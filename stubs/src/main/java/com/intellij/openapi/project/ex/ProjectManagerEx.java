// Stand-in for the host platform's ProjectManagerEx: the project manager with closing and disposing.
package com.intellij.openapi.project.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.jetbrains.annotations.NotNull;

public abstract class ProjectManagerEx extends ProjectManager {
  public static @NotNull ProjectManagerEx getInstanceEx() {
    return (ProjectManagerEx)ProjectManager.getInstance();
  }

  /** Closes the project and disposes it; true when it was closed. */
  public abstract boolean closeAndDispose(@NotNull Project project);
}
