package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the runners of the C/C++ run profiles: starts the profile's state and describes the run by
 * its console, under the profile's name.
 */
public abstract class CidrRunner extends GenericProgramRunner<RunnerSettings> {
  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    return profile instanceof CidrRunProfile;
  }

  @Override
  protected @Nullable RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment)
    throws ExecutionException {
    ExecutionResult result = state.execute(environment.getExecutor(), this);
    if (result == null) return null;
    return new RunContentDescriptor(result.getExecutionConsole(), result.getProcessHandler(), null, environment.getRunProfile().getName());
  }

  /**
   * Reports the start of a run of the given configuration to the usage statistics, which are not
   * collected here.
   */
  protected void triggerUsage(@Nullable RunnerAndConfigurationSettings settings) {
  }
}
