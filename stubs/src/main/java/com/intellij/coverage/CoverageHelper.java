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

  /** Drops the configuration's current suite and registers a new one for the run's data (when it has a coverage runner). */
  public static void resetCoverageSuit(@NotNull RunConfigurationBase<?> configuration) {
    CoverageEnabledConfiguration coverageConfiguration = CoverageEnabledConfiguration.getOrCreate(configuration);
    coverageConfiguration.setCurrentCoverageSuite(null);
    if (coverageConfiguration.getCoverageRunner() != null) {
      coverageConfiguration.setCurrentCoverageSuite(CoverageDataManager.getInstance(configuration.getProject()).addCoverageSuite(coverageConfiguration));
    }
  }

  public static void attachToProcess(@NotNull RunConfigurationBase<?> configuration, @NotNull ProcessHandler handler,
                                     @Nullable RunnerSettings runnerSettings) {
  }
}
