// Stand-in for the host platform's ProgramRunnerUtil: starts a stored run configuration with an executor; no run is started here.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public final class ProgramRunnerUtil {
  private ProgramRunnerUtil() {
  }

  public static void executeConfiguration(@NotNull RunnerAndConfigurationSettings configuration, @NotNull Executor executor) {
  }
}
