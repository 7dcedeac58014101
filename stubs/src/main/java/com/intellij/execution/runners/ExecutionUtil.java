// Stand-in for the host platform's ExecutionUtil: execution helpers (the live-indicator icon decoration).
package com.intellij.execution.runners;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class ExecutionUtil {
  private ExecutionUtil() {
  }

  /** The host overlays a "running" mark on the icon; the stand-in returns the icon it is given. */
  public static @Nullable Icon getLiveIndicator(@Nullable Icon base) {
    return base;
  }

  /** Reports that a run could not start; the stand-in has no window to show it in, so it is logged. */
  /** Reports why the run of the environment could not start. */
  public static void handleExecutionError(@org.jetbrains.annotations.NotNull ExecutionEnvironment environment,
                                          @org.jetbrains.annotations.NotNull com.intellij.execution.ExecutionException e) {
    handleExecutionError(environment.getProject(), "Run", environment.getRunProfile() == null ? "" : environment.getRunProfile().getName(), e);
  }

  public static void handleExecutionError(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project,
                                          @org.jetbrains.annotations.NotNull String toolWindowId,
                                          @org.jetbrains.annotations.NotNull String taskName,
                                          @org.jetbrains.annotations.NotNull Throwable e) {
    com.intellij.openapi.diagnostic.Logger.getInstance(ExecutionUtil.class).warn(taskName + ": " + e.getMessage(), e);
  }

  /**
   * What to start the settings' configuration with the executor: the first registered runner that can run it, on the
   * default target; null when no runner can.
   */
  public static @Nullable ExecutionEnvironmentBuilder createEnvironment(@org.jetbrains.annotations.NotNull com.intellij.execution.Executor executor,
                                                                       @org.jetbrains.annotations.NotNull com.intellij.execution.RunnerAndConfigurationSettings settings) {
    com.intellij.execution.configurations.RunConfiguration configuration = settings.getConfiguration();
    for (ProgramRunner<?> runner : com.intellij.openapi.extensions.ExtensionPointName.<ProgramRunner<?>>create("com.intellij.programRunner").getExtensionList()) {
      if (runner.canRun(executor.getId(), configuration)) {
        return new ExecutionEnvironmentBuilder(configuration.getProject(), executor).runProfile(configuration).runner(runner);
      }
    }
    return null;
  }
}
