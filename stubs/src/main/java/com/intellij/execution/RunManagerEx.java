// Stand-in for the host platform's RunManagerEx: the run manager with its extended view (here the same one).
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class RunManagerEx extends RunManager {
  public static @NotNull RunManager getInstanceEx(@NotNull Project project) {
    return RunManager.getInstance(project);
  }

  private final java.util.Map<com.intellij.execution.configurations.RunConfiguration, java.util.List<BeforeRunTask<?>>> myBeforeRunTasks =
    new java.util.concurrent.ConcurrentHashMap<>();

  /** The tasks that run before the configuration does. */
  public void setBeforeRunTasks(@NotNull com.intellij.execution.configurations.RunConfiguration configuration, @NotNull java.util.List<BeforeRunTask<?>> tasks) {
    myBeforeRunTasks.put(configuration, java.util.List.copyOf(tasks));
  }

  /** The tasks that run before the configuration does: those set, else the enabled ones the registered providers make for it. */
  public @NotNull java.util.List<BeforeRunTask<?>> getBeforeRunTasks(@NotNull com.intellij.execution.configurations.RunConfiguration configuration) {
    return myBeforeRunTasks.computeIfAbsent(configuration, c -> {
      java.util.List<BeforeRunTask<?>> tasks = new java.util.ArrayList<>();
      for (BeforeRunTaskProvider<BeforeRunTask<?>> provider : BeforeRunTaskProvider.EP_NAME.getExtensionList()) {
        BeforeRunTask<?> task = provider.createTask(c);
        if (task != null && task.isEnabled()) tasks.add(task);
      }
      return tasks;
    });
  }
}
