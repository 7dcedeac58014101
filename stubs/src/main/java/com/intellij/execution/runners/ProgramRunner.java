// Stand-in for the host platform's ProgramRunner: runs a run profile with an executor.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import org.jetbrains.annotations.NotNull;

public interface ProgramRunner<Settings extends RunnerSettings> {
  @NotNull String getRunnerId();

  boolean canRun(@NotNull String executorId, @NotNull RunProfile profile);

  void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException;

  /** The runner's own settings of a run of the configuration (e.g. a coverage run's); none by default. */
  default @org.jetbrains.annotations.Nullable Settings createConfigurationData(@NotNull com.intellij.execution.configurations.ConfigurationInfoProvider settingsProvider) {
    return null;
  }

  /** Told of the run's descriptor once the run has started. */
  interface Callback {
    void processStarted(com.intellij.execution.ui.RunContentDescriptor descriptor);
  }
}
