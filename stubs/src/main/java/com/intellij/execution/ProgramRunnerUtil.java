// Stand-in for the host platform's ProgramRunnerUtil: starts a stored run configuration with an executor, as the launcher's --run does.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public final class ProgramRunnerUtil {
  private ProgramRunnerUtil() {
  }

  public static void executeConfiguration(@NotNull RunnerAndConfigurationSettings configuration, @NotNull Executor executor) {
    com.intellij.idea.Launcher.runConfiguration(configuration.getConfiguration().getProject(), configuration.getName(), executor.getId(), java.util.List.of());
  }

  /** The message that the profile cannot run on the target. */
  public static @NotNull String getCannotRunOnErrorMessage(@NotNull com.intellij.execution.configurations.RunProfile profile,
                                                           @NotNull ExecutionTarget target) {
    return "Cannot run '" + profile.getName() + "' on '" + target.getDisplayName() + "'";
  }
}
