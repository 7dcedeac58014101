// Stand-in for the host platform's JpsProjectLoadingManager: the project model here is ready as soon as the project opens, so the callbacks run at once.
package com.intellij.workspaceModel.ide;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class JpsProjectLoadingManager {
  private static final JpsProjectLoadingManager INSTANCE = new JpsProjectLoadingManager();

  public static @NotNull JpsProjectLoadingManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public void jpsProjectLoaded(@NotNull Runnable action) {
    action.run();
  }
}
