// Stand-in for the host platform's ExternalProjectsManager: per-project access to the projects watcher.
package com.intellij.openapi.externalSystem.service.project.manage;

import com.intellij.openapi.externalSystem.service.project.autoimport.ExternalSystemProjectsWatcher;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class ExternalProjectsManager {
  private static final com.intellij.openapi.util.Key<ExternalProjectsManager> KEY = com.intellij.openapi.util.Key.create("ExternalProjectsManager");

  private final ExternalSystemProjectsWatcher watcher = new ExternalSystemProjectsWatcher();

  public static @NotNull ExternalProjectsManager getInstance(@NotNull Project project) {
    synchronized (KEY) {
      ExternalProjectsManager manager = project.getUserData(KEY);
      if (manager == null) {
        manager = new ExternalProjectsManager();
        project.putUserData(KEY, manager);
      }
      return manager;
    }
  }

  public @NotNull ExternalSystemProjectsWatcher getExternalProjectsWatcher() {
    return watcher;
  }

  /** The projects here are initialized as soon as they are open, so the task runs at once. */
  public void runWhenInitialized(@NotNull Runnable runnable) {
    runnable.run();
  }
}
