// Stand-in for the host platform's ExecutionTargetManager: keeps the project's active execution target (none until one is set) and tells the TOPIC listeners of a change.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExecutionTargetManager {
  public static final Topic<ExecutionTargetListener> TOPIC = new Topic<>("ExecutionTarget topic", ExecutionTargetListener.class);

  private static final Map<Project, ExecutionTargetManager> ourManagers = new ConcurrentHashMap<>();

  private final Project myProject;
  private volatile @Nullable ExecutionTarget myActiveTarget;

  protected ExecutionTargetManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull ExecutionTargetManager getInstance(@NotNull Project project) {
    return ourManagers.computeIfAbsent(project, ExecutionTargetManager::new);
  }

  public static @Nullable ExecutionTarget getActiveTarget(@NotNull Project project) {
    return getInstance(project).getActiveTarget();
  }

  public static void update(@NotNull Project project) {
  }

  public @Nullable ExecutionTarget getActiveTarget() {
    return myActiveTarget;
  }

  public void setActiveTarget(@NotNull ExecutionTarget target) {
    myActiveTarget = target;
    myProject.getMessageBus().syncPublisher(TOPIC).activeTargetChanged(target);
  }
}
