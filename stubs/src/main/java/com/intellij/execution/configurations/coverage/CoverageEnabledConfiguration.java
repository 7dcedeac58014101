// Stand-in for the host platform's CoverageEnabledConfiguration: the coverage options and current
// suite of one run configuration, kept in its user data.
package com.intellij.execution.configurations.coverage;

import com.intellij.coverage.CoverageEngine;
import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageSuite;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CoverageEnabledConfiguration {
  private static final Key<CoverageEnabledConfiguration> COVERAGE_KEY = Key.create("com.intellij.coverage");

  private final RunConfigurationBase<?> configuration;
  private CoverageRunner coverageRunner;
  private CoverageSuite currentCoverageSuite;
  private String coverageFilePath;

  protected CoverageEnabledConfiguration(@NotNull RunConfigurationBase<?> configuration, @Nullable CoverageRunner coverageRunner) {
    this.configuration = configuration;
    this.coverageRunner = coverageRunner;
  }

  /** The configuration's coverage options, created by the first coverage engine applicable to it. */
  public static @NotNull CoverageEnabledConfiguration getOrCreate(@NotNull RunConfigurationBase<?> configuration) {
    CoverageEnabledConfiguration result = configuration.getUserData(COVERAGE_KEY);
    if (result == null) {
      for (CoverageEngine engine : CoverageEngine.EP_NAME.getExtensionList()) {
        if (engine.isApplicableTo(configuration)) {
          result = engine.createCoverageEnabledConfiguration(configuration);
          break;
        }
      }
      if (result == null) throw new IllegalStateException("No coverage engine applies to " + configuration.getName());
      configuration.putUserData(COVERAGE_KEY, result);
    }
    return result;
  }

  public @NotNull RunConfigurationBase<?> getConfiguration() {
    return configuration;
  }

  public @Nullable CoverageRunner getCoverageRunner() {
    return coverageRunner;
  }

  public void setCoverageRunner(@Nullable CoverageRunner coverageRunner) {
    this.coverageRunner = coverageRunner;
  }

  public @Nullable CoverageSuite getCurrentCoverageSuite() {
    return currentCoverageSuite;
  }

  public void setCurrentCoverageSuite(@Nullable CoverageSuite currentCoverageSuite) {
    this.currentCoverageSuite = currentCoverageSuite;
  }

  public @Nullable String getCoverageFilePath() {
    return coverageFilePath;
  }

  public void setCoverageFilePath(@Nullable String coverageFilePath) {
    this.coverageFilePath = coverageFilePath;
  }
}
