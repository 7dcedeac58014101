// Stand-in for the host platform's ExecutionEnvironment: what a run is started with.
package com.intellij.execution.runners;

public class ExecutionEnvironment extends com.intellij.openapi.util.UserDataHolderBase {
  private com.intellij.openapi.project.Project project;

  public ExecutionEnvironment() {
  }

  public ExecutionEnvironment(com.intellij.openapi.project.Project project) {
    this.project = project;
  }

  public com.intellij.openapi.project.Project getProject() {
    return project;
  }

  private com.intellij.execution.Executor executor;
  private com.intellij.execution.configurations.RunProfile runProfile;

  public ExecutionEnvironment(com.intellij.openapi.project.Project project, com.intellij.execution.Executor executor,
                              com.intellij.execution.configurations.RunProfile runProfile) {
    this.project = project;
    this.executor = executor;
    this.runProfile = runProfile;
  }

  private com.intellij.execution.ExecutionTarget executionTarget = com.intellij.execution.DefaultExecutionTarget.INSTANCE;

  /** The target the run runs on. */
  public @org.jetbrains.annotations.NotNull com.intellij.execution.ExecutionTarget getExecutionTarget() {
    return executionTarget;
  }

  void setExecutionTarget(@org.jetbrains.annotations.NotNull com.intellij.execution.ExecutionTarget target) {
    executionTarget = target;
  }

  public com.intellij.execution.Executor getExecutor() {
    return executor;
  }

  public com.intellij.execution.configurations.RunProfile getRunProfile() {
    return runProfile;
  }

  /** The stored run configuration the run was started from; none in this stand-in. */
  public @org.jetbrains.annotations.Nullable com.intellij.execution.RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() {
    return null;
  }

  private com.intellij.execution.configurations.RunnerSettings runnerSettings;
  private ProgramRunner<?> runner;

  public ExecutionEnvironment(com.intellij.openapi.project.Project project, com.intellij.execution.Executor executor,
                              com.intellij.execution.configurations.RunProfile runProfile, ProgramRunner<?> runner,
                              com.intellij.execution.configurations.RunnerSettings runnerSettings) {
    this(project, executor, runProfile);
    this.runner = runner;
    this.runnerSettings = runnerSettings;
  }

  public @org.jetbrains.annotations.Nullable com.intellij.execution.configurations.RunnerSettings getRunnerSettings() {
    return runnerSettings;
  }

  public ProgramRunner<?> getRunner() {
    return runner;
  }

  public void setRunnerSettings(@org.jetbrains.annotations.Nullable com.intellij.execution.configurations.RunnerSettings runnerSettings) {
    this.runnerSettings = runnerSettings;
  }
  public void setRunner(ProgramRunner<?> runner) {
    this.runner = runner;
  }

  private final com.intellij.openapi.util.UserDataHolderBase myUserData = new com.intellij.openapi.util.UserDataHolderBase();

  /**
   * Reads its own separate holder, not the user data this class inherits; the platform's
   * environment keeps a single store.
   */
  public <T> @org.jetbrains.annotations.Nullable T getUserData(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key<T> key) {
    return myUserData.getUserData(key);
  }

  private static final java.util.concurrent.atomic.AtomicLong ourExecutionIds = new java.util.concurrent.atomic.AtomicLong();
  private long myExecutionId;

  /** Gives this run a new id, unique in the session, and returns it. */
  public long assignNewExecutionId() {
    myExecutionId = ourExecutionIds.incrementAndGet();
    return myExecutionId;
  }

  public long getExecutionId() {
    return myExecutionId;
  }

  public void setExecutionId(long executionId) {
    myExecutionId = executionId;
  }

  private @org.jetbrains.annotations.Nullable ProgramRunner.Callback callback;

  public @org.jetbrains.annotations.Nullable ProgramRunner.Callback getCallback() {
    return callback;
  }

  public void setCallback(@org.jetbrains.annotations.Nullable ProgramRunner.Callback callback) {
    this.callback = callback;
  }
}
