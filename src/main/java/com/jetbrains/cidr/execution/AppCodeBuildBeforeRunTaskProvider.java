/*
 * Runs the build step before launching an AppCode run configuration and blocks the calling thread
 * until the asynchronous project build finishes. The destination comes from the execution target
 * and the build configuration from the run profile. App extensions are configured next, and
 * coverage runs add extra build arguments through the task context. ProjectTaskManager then runs a
 * build task while a semaphore waits. The result is true only if the build was neither aborted nor
 * had errors.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.task.ProjectTask;
import com.intellij.task.ProjectTaskContext;
import com.intellij.task.ProjectTaskManager;
import com.intellij.util.concurrency.Semaphore;
import com.jetbrains.cidr.execution.build.AppCodeProjectTaskContextProvider;
import com.jetbrains.cidr.execution.coverage.AppCodeCoverageConfigurator;
import com.jetbrains.cidr.lang.OCLog;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeBuildBeforeRunTaskProvider extends CidrBuildBeforeRunTaskProvider {
  @Override
  public boolean executeTask(@NotNull DataContext context, @NotNull RunConfiguration config, @NotNull ExecutionEnvironment env, @NotNull BeforeRunTask task) {
    // Null when the selected target is not an AppCodeExecutionTarget; it is passed on unchanged.
    final BuildDestination destination = AppCodeExecutionTarget.getDestination(env.getExecutionTarget());

    final BuildConfiguration buildConfiguration = ((AppCodeRunProfile)config).getBuildConfiguration(destination);

    if (buildConfiguration != null) {
      // If configuring extensions returns false, the build is skipped and the step reports
      // failure.
      if (ApplicationExtensionDebugInfoConfigurator.configureAppExtensionsIfNeeded(config, destination)) {
        // Only the executor with id "Coverage" adds parameters; other executors build with an
        // empty map.
        final Map<String, String> customParameters =
          "Coverage".equals(env.getExecutor().getId())
          ? AppCodeCoverageConfigurator.getCustomParameters() : Collections.emptyMap();
        final Project project = config.getProject();
        try {
          // Starts as FALSE so a build that fails or never reaches onSuccess still yields false.
          final Ref<Boolean> result = new Ref<>(Boolean.FALSE);
          // Starts at one, so waitFor blocks until onProcessed calls up once.
          final Semaphore done = new Semaphore(1);
          final ProjectTaskContext taskContext = CidrProjectTaskContextProvider.Companion.createContext(project, context);
          taskContext.putUserData(AppCodeProjectTaskContextProvider.ADDITIONAL_ARGUMENTS, customParameters);
          final ProjectTask buildTask = ProjectTaskManager.getInstance(project).createBuildTask(false, buildConfiguration);
          // onProcessed fires whether the build succeeded or not, so the wait always ends once the
          // task is processed.
          ProjectTaskManager.getInstance(project).run(taskContext, buildTask)
            .onSuccess(taskResult -> result.set(!taskResult.isAborted() && !taskResult.hasErrors()))
            .onProcessed(taskResult -> done.up());
          done.waitFor();
          return result.get();
        }
        catch (Exception e) {
          OCLog.LOG.error(e);
        }
      }
    }
    return false;
  }

  @Nullable
  @Override
  public BeforeRunTask<?> createTask(@NotNull RunConfiguration runConfiguration) {
    // No task is offered for configurations of other types.
    return runConfiguration instanceof AppCodeRunConfiguration ? super.createTask(runConfiguration) : null;
  }

  @Override
  public boolean canExecuteTask(@NotNull RunConfiguration configuration, @NotNull BeforeRunTask task) {
    return configuration instanceof AppCodeRunConfiguration;
  }
}
