// Stand-in for the host platform's CoverageHelper.
package com.intellij.coverage;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.execution.process.ProcessHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CoverageHelper {
  private CoverageHelper() {
  }

  /** Drops the configuration's current suite, so the next run starts a new one. */
  public static void resetCoverageSuit(@NotNull RunConfigurationBase<?> configuration) {
    CoverageEnabledConfiguration.getOrCreate(configuration).setCurrentCoverageSuite(null);
  }

  public static void attachToProcess(@NotNull RunConfigurationBase<?> configuration, @NotNull ProcessHandler handler,
                                     @Nullable RunnerSettings runnerSettings) {
  }
}
