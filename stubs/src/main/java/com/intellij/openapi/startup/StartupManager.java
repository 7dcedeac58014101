// Stand-in for the host platform's StartupManager: runs work once the project is open (at once here, where it already is;
// while a project component is made, as the host makes them before the project is initialized, once it is made).
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StartupManager {
  private static final Map<Project, List<Runnable>> ourInitializing = new ConcurrentHashMap<>();
  private final Project myProject;

  public StartupManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull StartupManager getInstance(@NotNull Project project) {
    return new StartupManager(project);
  }

  public void runAfterOpened(@NotNull Runnable runnable) {
    runWhenProjectIsInitialized(runnable);
  }

  /** The projects here are initialized once open, so the task runs at once, or once the component being made is. */
  public void runWhenProjectIsInitialized(@NotNull Runnable runnable) {
    List<Runnable> pending = ourInitializing.get(myProject);
    if (pending != null) pending.add(runnable);
    else runnable.run();
  }

  /** Makes a project component with create, then runs the tasks it asked to run once the project is initialized. */
  public static void initializeComponent(@NotNull Project project, @NotNull Runnable create) {
    List<Runnable> pending = new ArrayList<>();
    ourInitializing.put(project, pending);
    try {
      create.run();
    }
    finally {
      ourInitializing.remove(project);
    }
    pending.forEach(Runnable::run);
  }
}
