// Stand-in for the host platform's CommandLineState: a run state that starts one process for its
// execution environment.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import org.jetbrains.annotations.NotNull;

public abstract class CommandLineState implements RunProfileState {
  private final ExecutionEnvironment myEnvironment;

  protected CommandLineState(ExecutionEnvironment environment) {
    myEnvironment = environment;
  }

  public ExecutionEnvironment getEnvironment() {
    return myEnvironment;
  }

  protected abstract @NotNull ProcessHandler startProcess() throws ExecutionException;

  private com.intellij.execution.filters.TextConsoleBuilder myConsoleBuilder;

  /** The builder of the run's console; by default a plain one for the environment's project. */
  public com.intellij.execution.filters.TextConsoleBuilder getConsoleBuilder() {
    if (myConsoleBuilder == null && myEnvironment != null) {
      myConsoleBuilder = com.intellij.execution.filters.TextConsoleBuilderFactory.getInstance().createBuilder(myEnvironment.getProject());
    }
    return myConsoleBuilder;
  }

  public void setConsoleBuilder(com.intellij.execution.filters.TextConsoleBuilder consoleBuilder) {
    myConsoleBuilder = consoleBuilder;
  }

  public @org.jetbrains.annotations.Nullable RunnerSettings getRunnerSettings() {
    return myEnvironment.getRunnerSettings();
  }

  /** The target the run starts on, as its environment names it. */
  public @org.jetbrains.annotations.NotNull com.intellij.execution.ExecutionTarget getExecutionTarget() {
    return myEnvironment.getExecutionTarget();
  }

  /** Starts the process and shows it in the console the builder makes. */
  @Override
  public @org.jetbrains.annotations.Nullable com.intellij.execution.ExecutionResult execute(
    com.intellij.execution.Executor executor, @NotNull com.intellij.execution.runners.ProgramRunner<?> runner) throws ExecutionException {
    ProcessHandler processHandler = startProcess();
    com.intellij.execution.filters.TextConsoleBuilder builder = getConsoleBuilder();
    com.intellij.execution.ui.ConsoleView console = builder == null ? null : builder.getConsole();
    if (console != null) console.attachToProcess(processHandler);
    return new com.intellij.execution.DefaultExecutionResult(console, processHandler);
  }
}
