// Stand-in for the host platform's GenericProgramRunner: gets the profile's state and runs it through doExecute.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.ui.RunContentDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GenericProgramRunner<Settings extends RunnerSettings> implements ProgramRunner<Settings> {
  @Override
  public void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException {
    RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
    if (state == null) return;
    RunContentDescriptor descriptor = doExecute(state, environment);
    if (descriptor == null) return;
    // As the host does once the run is shown: the caller gets the descriptor, then the process starts.
    if (environment.getCallback() != null) environment.getCallback().processStarted(descriptor);
    if (descriptor.getProcessHandler() != null) descriptor.getProcessHandler().startNotify();
  }

  protected @Nullable RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment)
    throws ExecutionException {
    return null;
  }

  public @Nullable Settings createConfigurationData(@NotNull ConfigurationInfoProvider settingsProvider) {
    return null;
  }
}
