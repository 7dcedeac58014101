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

  /** A build task of each module of the project, run one after another. */
  public @NotNull ProjectTask createAllModulesBuildTask(boolean isIncrementalBuild, @NotNull Project project) {
    ProjectTaskList tasks = new ProjectTaskList();
    for (com.intellij.openapi.module.Module module : com.intellij.openapi.module.ModuleManager.getInstance(project).getModules()) {
      tasks.add(new com.intellij.task.impl.ModuleBuildTaskImpl(module, isIncrementalBuild));
    }
    return tasks;
  }

  /**
   * Runs the task with the first registered task runner that can run it; with none, the run fails. The
   * tasks of a list are run one after another; the result has errors when any run has.
   */
  public @NotNull org.jetbrains.concurrency.Promise<Result> run(@NotNull ProjectTaskContext context, @NotNull ProjectTask projectTask) {
    if (projectTask instanceof ProjectTaskList tasks) {
      org.jetbrains.concurrency.Promise<Result> result = org.jetbrains.concurrency.Promises.resolvedPromise(new Plain(false, false));
      for (ProjectTask task : tasks) {
        result = result.thenAsync(before -> run(context, task)
          .then(after -> (Result)new Plain(before.isAborted() || after.isAborted(), before.hasErrors() || after.hasErrors())));
      }
      return result;
    }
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

  /**
   * Compiles the files: one files-build task per module that holds some of them (files in no module
   * are dropped), each run like {@link #run(ProjectTaskContext, ProjectTask)} by the first registered
   * task runner that can run it. The result has errors when any run has.
   */
  public @NotNull org.jetbrains.concurrency.Promise<Result> compile(com.intellij.openapi.vfs.VirtualFile @NotNull ... files) {
    java.util.Map<com.intellij.openapi.module.Module, List<com.intellij.openapi.vfs.VirtualFile>> byModule = new java.util.LinkedHashMap<>();
    if (myProject != null) {
      com.intellij.openapi.roots.ProjectFileIndex index = com.intellij.openapi.roots.ProjectFileIndex.getInstance(myProject);
      for (com.intellij.openapi.vfs.VirtualFile file : files) {
        com.intellij.openapi.module.Module module = index.getModuleForFile(file, false);
        if (module != null) byModule.computeIfAbsent(module, m -> new ArrayList<>()).add(file);
      }
    }
    ProjectTaskList tasks = new ProjectTaskList();
    for (java.util.Map.Entry<com.intellij.openapi.module.Module, List<com.intellij.openapi.vfs.VirtualFile>> entry : byModule.entrySet()) {
      tasks.add(new com.intellij.task.impl.ModuleFilesBuildTaskImpl(
        entry.getKey(), false, entry.getValue().toArray(com.intellij.openapi.vfs.VirtualFile.EMPTY_ARRAY)));
    }
    return run(new ProjectTaskContext(), tasks);
  }

  /** The result of a task run: aborted or not, with errors or not. */
  public interface Result {
    boolean isAborted();

    boolean hasErrors();
  }

  /** Runs the task as {@link #run(ProjectTaskContext, ProjectTask)} does, in a new context. */
  public @NotNull org.jetbrains.concurrency.Promise<Result> run(@NotNull ProjectTask projectTask) {
    return run(new ProjectTaskContext(), projectTask);
  }
}
