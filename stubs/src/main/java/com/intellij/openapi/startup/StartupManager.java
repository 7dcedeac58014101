// Stand-in for the host platform's StartupManager: runs work once the project is open (at once here, where it already is).
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class StartupManager {
  private final Project myProject;

  public StartupManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull StartupManager getInstance(@NotNull Project project) {
    return new StartupManager(project);
  }

  public void runAfterOpened(@NotNull Runnable runnable) {
    runnable.run();
  }

  /** The projects here are initialized once open, so the task runs at once. */
  public void runWhenProjectIsInitialized(@NotNull Runnable runnable) {
    runnable.run();
  }
}
