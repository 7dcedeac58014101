// Stand-in for the host platform's ProgramRunnerUtil: starts a stored run configuration with an executor; no run is started here.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public final class ProgramRunnerUtil {
  private ProgramRunnerUtil() {
  }

  public static void executeConfiguration(@NotNull RunnerAndConfigurationSettings configuration, @NotNull Executor executor) {
  }

  /** The message that the profile cannot run on the target. */
  public static @NotNull String getCannotRunOnErrorMessage(@NotNull com.intellij.execution.configurations.RunProfile profile,
                                                           @NotNull ExecutionTarget target) {
    return "Cannot run '" + profile.getName() + "' on '" + target.getDisplayName() + "'";
  }
}
