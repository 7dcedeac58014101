// Stand-in for the host platform's ProjectRootManagerEx: runs root changes as one batch.
package com.intellij.openapi.roots.ex;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ProjectRootManagerEx {
  private ProjectRootManagerEx() {
  }

  public static @NotNull ProjectRootManagerEx getInstanceEx(@NotNull Project project) {
    return new ProjectRootManagerEx();
  }

  public void mergeRootsChangesDuring(@NotNull Runnable runnable) {
    runnable.run();
  }
}
