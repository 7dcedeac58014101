// Stand-in for the host platform's ExecutionTargetManager: keeps the project's active execution target and tells the listeners when it changes.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExecutionTargetManager {
  public static final Topic<ExecutionTargetListener> TOPIC = Topic.create("ExecutionTarget topic", ExecutionTargetListener.class);
  private static final Key<ExecutionTargetManager> KEY = Key.create("ExecutionTargetManager");

  private final Project myProject;
  private volatile ExecutionTarget myActiveTarget = DefaultExecutionTarget.INSTANCE;

  private ExecutionTargetManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull ExecutionTargetManager getInstance(@NotNull Project project) {
    synchronized (KEY) {
      ExecutionTargetManager manager = project.getUserData(KEY);
      if (manager == null) {
        manager = new ExecutionTargetManager(project);
        project.putUserData(KEY, manager);
      }
      return manager;
    }
  }

  public static @NotNull ExecutionTarget getActiveTarget(@NotNull Project project) {
    return getInstance(project).getActiveTarget();
  }

  public @NotNull ExecutionTarget getActiveTarget() {
    return myActiveTarget;
  }

  public void setActiveTarget(@NotNull ExecutionTarget target) {
    myActiveTarget = target;
    myProject.getMessageBus().syncPublisher(TOPIC).activeTargetChanged(target);
  }

  private static final Map<Project, ExecutionTargetManager> ourManagers = new ConcurrentHashMap<>();
  /** As the host does: when the active target is not one the selected configuration can run on, the first that it can becomes active. */
  public static void update(@NotNull Project project) {
    ExecutionTargetManager manager = getInstance(project);
    RunnerAndConfigurationSettings selected = RunManager.getInstance(project).getSelectedConfiguration();
    java.util.List<ExecutionTarget> targets = manager.getTargetsFor(selected == null ? null : selected.getConfiguration());
    if (!targets.isEmpty() && !targets.contains(manager.getActiveTarget())) manager.setActiveTarget(targets.get(0));
  }

  /** The targets the registered providers offer for the configuration; none for no configuration. */
  public @NotNull java.util.List<ExecutionTarget> getTargetsFor(@Nullable com.intellij.execution.configurations.RunConfiguration configuration) {
    java.util.List<ExecutionTarget> result = new java.util.ArrayList<>();
    if (configuration == null) return result;
    for (ExecutionTargetProvider provider : ExecutionTargetProvider.EXTENSION_NAME.getExtensionList()) {
      result.addAll(provider.getTargets(myProject, configuration));
    }
    return result;
  }
}
