// Stand-in for the host platform's ExecutionEnvironmentBuilder: puts together what a run is started with.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class ExecutionEnvironmentBuilder {
  private final Project project;
  private final Executor executor;
  private RunProfile runProfile;

  public ExecutionEnvironmentBuilder(@NotNull Project project, @NotNull Executor executor) {
    this.project = project;
    this.executor = executor;
  }

  public @NotNull ExecutionEnvironmentBuilder runProfile(@NotNull RunProfile runProfile) {
    this.runProfile = runProfile;
    return this;
  }

  private com.intellij.execution.ExecutionTarget target = com.intellij.execution.DefaultExecutionTarget.INSTANCE;

  public @NotNull ExecutionEnvironmentBuilder target(@NotNull com.intellij.execution.ExecutionTarget target) {
    this.target = target;
    return this;
  }

  /**
   * Without a runner set, this stub builds an environment with none; the platform's builder looks
   * one up and throws if none fits.
   */
  public @NotNull ExecutionEnvironment build() {
    ExecutionEnvironment environment = new ExecutionEnvironment(project, executor, runProfile);
    environment.setExecutionTarget(target);
    environment.setRunner(runner);
    RunProfile profile = runProfile;
    if (runner != null) environment.setRunnerSettings(runner.createConfigurationData(() -> profile));
    return environment;
  }

  private ProgramRunner<?> runner;

  public @NotNull ExecutionEnvironmentBuilder runner(@NotNull ProgramRunner<?> runner) {
    this.runner = runner;
    return this;
  }
}
