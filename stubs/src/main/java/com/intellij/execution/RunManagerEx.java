// Stand-in for the host platform's RunManagerEx: the run manager with its extended view (here the same one).
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class RunManagerEx extends RunManager {
  public static @NotNull RunManager getInstanceEx(@NotNull Project project) {
    return RunManager.getInstance(project);
  }
}
