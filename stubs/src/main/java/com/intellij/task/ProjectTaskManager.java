// Stand-in for the host platform's ProjectTaskManager: runs build tasks through the registered task runners
// (none here: a run is only recorded).
package com.intellij.task;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectModelBuildableElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

@Service(Service.Level.PROJECT)
public class ProjectTaskManager {
  private final List<ProjectTask> started = new ArrayList<>();

  public static @NotNull ProjectTaskManager getInstance(@NotNull Project project) {
    return project.getService(ProjectTaskManager.class);
  }

  public @NotNull ProjectTask createBuildTask(boolean isIncrementalBuild, ProjectModelBuildableElement @NotNull ... buildableElements) {
    return new ProjectModelBuildTask(List.of(buildableElements), isIncrementalBuild);
  }

  public void run(@NotNull ProjectTaskContext context, @NotNull ProjectTask projectTask) {
    started.add(projectTask);
  }

  /** The tasks run so far. */
  public @NotNull List<ProjectTask> getStartedTasks() {
    return started;
  }

  /** Compiles the files with the registered task runners; none run here. */
  public void compile(com.intellij.openapi.vfs.VirtualFile @NotNull ... files) {
  }

  /** The result of a task run: aborted or not, with errors or not. */
  public interface Result {
    boolean isAborted();

    boolean hasErrors();
  }

  /** Runs the tasks with the registered task runners; here the run is only recorded. */
  public void run(@NotNull ProjectTask projectTask) {
    started.add(projectTask);
  }
}
