// Stand-in for the host platform's ExecutionManager: starts run profiles (gets the profile's state and hands it to the starter); keeps the started environments.
package com.intellij.execution;

import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class ExecutionManager {
  private static final ExecutionManager INSTANCE = new ExecutionManager();
  private final List<ExecutionEnvironment> started = new ArrayList<>();

  public static ExecutionManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public void startRunProfile(@NotNull ExecutionEnvironment environment,
                              @NotNull Function<RunProfileState, RunContentDescriptor> starter) throws ExecutionException {
    started.add(environment);
    RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
    RunContentDescriptor descriptor = state == null ? null : starter.apply(state);
    if (descriptor == null) return;
    // as the host does once the run is shown: the caller gets the descriptor, then the process starts
    if (environment.getCallback() != null) environment.getCallback().processStarted(descriptor);
    if (descriptor.getProcessHandler() != null) descriptor.getProcessHandler().startNotify();
  }

  public List<ExecutionEnvironment> getStartedEnvironments() {
    return List.copyOf(started);
  }

  /** Starts the run again; a running session of the same profile would be stopped first. */
  public void restartRunProfile(@NotNull ExecutionEnvironment environment) {
    started.add(environment);
  }

  /** Where the project's runs tell that their processes start. */
  public static final com.intellij.util.messages.Topic<ExecutionListener> EXECUTION_TOPIC =
    new com.intellij.util.messages.Topic<>("configuration executed", ExecutionListener.class);
}
