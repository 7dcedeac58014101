// Stand-in for the host platform's ProjectTaskManager: runs build tasks through the registered task runners
// (the first that can run a task runs it).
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
    ProjectTaskManager manager = project.getService(ProjectTaskManager.class);
    if (manager.myProject == null) manager.myProject = project;
    return manager;
  }

  private Project myProject;

  public @NotNull ProjectTask createBuildTask(boolean isIncrementalBuild, ProjectModelBuildableElement @NotNull ... buildableElements) {
    return new ProjectModelBuildTask(List.of(buildableElements), isIncrementalBuild);
  }

  /** Runs the task with the first registered task runner that can run it; with none, the run fails. */
  public @NotNull org.jetbrains.concurrency.Promise<Result> run(@NotNull ProjectTaskContext context, @NotNull ProjectTask projectTask) {
    started.add(projectTask);
    org.jetbrains.concurrency.AsyncPromise<Result> result = new org.jetbrains.concurrency.AsyncPromise<>();
    for (ProjectTaskRunner runner : ProjectTaskRunner.EP_NAME.getExtensionList()) {
      if (myProject != null && runner.canRun(myProject, projectTask)) {
        runner.run(myProject, context, projectTask)
          .onSuccess(r -> result.setResult(new Plain(r.isAborted(), r.hasErrors())))
          .onError(result::setError);
        return result;
      }
    }
    result.setResult(new Plain(false, true));
    return result;
  }

  private record Plain(boolean isAborted, boolean hasErrors) implements Result {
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
